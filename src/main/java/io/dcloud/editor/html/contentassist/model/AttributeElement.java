package io.dcloud.editor.html.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An attribute of the element it names: its type, values and description.
 */
public class AttributeElement {

	private String name;
	private String element;
	private String type;
	private String description;
	private final List<ValueElement> values = new ArrayList<ValueElement>();
	private final List<UserAgentElement> userAgents = new ArrayList<UserAgentElement>();

	public AttributeElement() {
	}

	public AttributeElement(String name) {
		this.name = name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getElement() {
		return element;
	}

	public void setElement(String element) {
		this.element = element;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void addValue(ValueElement value) {
		values.add(value);
	}

	public void addUserAgent(UserAgentElement userAgent) {
		userAgents.add(userAgent);
	}
}
