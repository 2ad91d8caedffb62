package io.dcloud.editor.css.contentassist.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An element name or a pseudo-class that a selector can name.
 */
public class ElementElement {

	private String name;
	private String description;
	private String example;
	private List<String> userAgents = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getExample() {
		return example;
	}

	public Collection<String> getUserAgentNames() {
		return userAgents;
	}
}
