package io.dcloud.editor.html.contentassist.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One allowed value of an attribute.
 */
public class ValueElement {

	private String name;
	private String description;
	private final Map<String, String> userAgents = new HashMap<String, String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the platforms supporting the value, by name, with the version since which they do
	 */
	public Map<String, String> getUserAgentsNameWithVersion() {
		return userAgents;
	}
}
