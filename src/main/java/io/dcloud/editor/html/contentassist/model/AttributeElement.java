package io.dcloud.editor.html.contentassist.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An attribute of the element it names, or of every element when it names none: its type, values
 * and description. A type that names a special value list gets its values from that list.
 */
public class AttributeElement {

	private String name;
	private String element;
	private String type;
	private String description;
	private final List<ValueElement> values = new ArrayList<ValueElement>();
	private final List<UserAgentElement> userAgents = new ArrayList<UserAgentElement>();
	private final List<SpecificationElement> specifications = new ArrayList<SpecificationElement>();

	public AttributeElement() {
	}

	public AttributeElement(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<ValueElement> getValues() {
		return values;
	}

	public void addValue(ValueElement value) {
		values.add(value);
	}

	public List<UserAgentElement> getUserAgents() {
		return userAgents;
	}

	public Collection<String> getUserAgentNames() {
		return ElementElement.getPlatforms(userAgents);
	}

	public void addUserAgent(UserAgentElement userAgent) {
		userAgents.add(userAgent);
	}

	public List<SpecificationElement> getSpecifications() {
		return specifications;
	}
}
