/*
 * Number literal leaf holding its token text and range; accept picks the walker's number overload.
 */
package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * A number literal.
 */
public class JSNumberNode extends JSNode {

	public JSNumberNode(Symbol token) {
		super(token, JSNodeTypes.NUMBER);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
