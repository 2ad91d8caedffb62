package io.dcloud.editor.css.parsing.ast;

import io.dcloud.parsing.ast.ParseNode;

/**
 * A node of a CSS tree. A rule's name is the text before its block: its selectors, or its
 * at-keyword with what follows it.
 */
public class CSSNode extends ParseNode {

	private String fName;

	public CSSNode() {
		super((short) 0, null);
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}
}
