/*
 * Holds one event's description and platforms; its lists start empty and are handed out as they
 * are, so callers fill them in place.
 */
package io.dcloud.editor.html.contentassist.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An event of the element it names, or of every element when it names none.
 */
public class EventElement {

	private String name;
	/**
	 * Key by which the index and the built-in lookups select the event; null selects it for every
	 * element.
	 */
	private String element;
	private String type;
	private String description;
	private final List<UserAgentElement> userAgents = new ArrayList<UserAgentElement>();
	private final List<SpecificationElement> specifications = new ArrayList<SpecificationElement>();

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

	public List<UserAgentElement> getUserAgents() {
		return userAgents;
	}

	/**
	 * @return the version of each platform, by platform
	 */
	public Map<String, String> getUserAgentsNameWithVersion() {
		// A LinkedHashMap keeps the platforms in list order; when a platform repeats, its last
		// version wins but it keeps its first position.
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (UserAgentElement userAgent : userAgents) {
			result.put(userAgent.getPlatform(), userAgent.getVersion());
		}
		return result;
	}

	public List<SpecificationElement> getSpecifications() {
		return specifications;
	}
}
