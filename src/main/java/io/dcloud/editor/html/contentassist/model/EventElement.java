package io.dcloud.editor.html.contentassist.model;

/**
 * An event of the element it names.
 */
public class EventElement {

	private String name;
	private String element;
	private String type;
	private String description;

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

	public void setType(String type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
