/*
 * Leaf for this; accept picks the walker's this overload, which finds no children by default.
 */
package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * The keyword this.
 */
public class JSThisNode extends JSNode {

	public JSThisNode(Symbol token) {
		super(token, JSNodeTypes.THIS);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
