package io.dcloud.editor.js.contentassist.model;

/**
 * A value type given by name or as an inline type of its own.
 */
public class ReturnTypeElement {

	private String type;
	private TypeElement typeElement;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public TypeElement getTypeElement() {
		return typeElement;
	}

	public void setTypeElement(TypeElement typeElement) {
		this.typeElement = typeElement;
	}
}
