package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * lhs.rhs: [object, property name]. The name is empty while it is still to be typed.
 */
public class JSGetPropertyNode extends JSBinaryNode {

	public JSGetPropertyNode(JSNode lhs, Symbol dot, JSNode rhs) {
		super(JSNodeTypes.GET_PROPERTY, lhs, rhs);
	}

	@Override
	public String toString() {
		return getLeftHandSide() + "." + getRightHandSide();
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
