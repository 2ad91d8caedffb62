package io.dcloud.editor.html.contentassist.model;

/**
 * One allowed value of an attribute.
 */
public class ValueElement {

	private String name;
	private String description;

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
