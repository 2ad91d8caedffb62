package io.dcloud.editor.js.contentassist.model;

/**
 * An event a component emits.
 */
public class EventElement {

	private String name;
	private String description;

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
}
