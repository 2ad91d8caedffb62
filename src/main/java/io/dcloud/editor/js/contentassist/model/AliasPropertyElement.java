package io.dcloud.editor.js.contentassist.model;

/**
 * A member that a doc comment's @alias also names otherwise.
 */
public class AliasPropertyElement extends PropertyElement {

	private String aliasName;

	AliasPropertyElement() {
	}

	public AliasPropertyElement(PropertyElement property, String aliasName) {
		super(property);
		this.aliasName = aliasName;
	}

	public String getAliasName() {
		return aliasName;
	}
}
