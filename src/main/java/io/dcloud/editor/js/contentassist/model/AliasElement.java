package io.dcloud.editor.js.contentassist.model;

/**
 * Another global name of a type, such as $ for jQuery.
 */
public class AliasElement {

	private String name;
	private String type;

	public AliasElement(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
