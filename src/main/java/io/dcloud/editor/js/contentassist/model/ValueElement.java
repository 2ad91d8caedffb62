/*
 * A name and description pair with no checks of its own; EventElement extends it to describe
 * events.
 */
package io.dcloud.editor.js.contentassist.model;

/**
 * One allowed value of a member.
 */
public class ValueElement {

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
