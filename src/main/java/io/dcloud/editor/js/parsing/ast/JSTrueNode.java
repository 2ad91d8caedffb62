/*
 * Leaf for true; accept picks the walker's true overload, which finds no children by default.
 */
package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * The literal true.
 */
public class JSTrueNode extends JSNode {

	public JSTrueNode(Symbol token) {
		super(token, JSNodeTypes.TRUE);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
