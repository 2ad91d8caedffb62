package io.dcloud.editor.css.contentassist.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A value of a property, or a function with its signature as name.
 */
public class ValueElement {

	private String name;
	private String description;
	private Map<String, String> userAgents = new HashMap<String, String>();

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
	 * @return the browsers supporting the value, by name, with the version since which they do
	 */
	public Map<String, String> getUserAgentsNameWithVersion() {
		return userAgents;
	}
}
