package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * A name; its text is the name.
 */
public class JSIdentifierNode extends JSNode {

	public JSIdentifierNode(Symbol token) {
		super(token, JSNodeTypes.IDENTIFIER);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
