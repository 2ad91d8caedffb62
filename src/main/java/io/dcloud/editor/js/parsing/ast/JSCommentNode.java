package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * A comment, kept on the root node.
 */
public class JSCommentNode extends JSNode {

	public JSCommentNode(Symbol token) {
		super(token, JSNodeTypes.COMMENT);
	}
}
