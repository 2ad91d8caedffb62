package io.dcloud.editor.js.contentassist.model;

/**
 * A function member that a doc comment's @alias also names otherwise.
 */
public class AliasFunctionElement extends FunctionElement {

	private String aliasName;

	AliasFunctionElement() {
	}

	public AliasFunctionElement(FunctionElement function, String aliasName) {
		super(function);
		this.aliasName = aliasName;
	}

	public String getAliasName() {
		return aliasName;
	}
}
