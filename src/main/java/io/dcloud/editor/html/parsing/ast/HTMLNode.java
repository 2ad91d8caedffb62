package io.dcloud.editor.html.parsing.ast;

import io.dcloud.parsing.ast.ParseNode;

/**
 * A node of an HTML tree.
 */
public class HTMLNode extends ParseNode {

	public HTMLNode() {
		super((short) 0, null);
	}
}
