package io.dcloud.editor.js.parsing.ast;

/**
 * A node with two operands: [lhs, rhs]. Plain operator nodes have the type BINARY or
 * COMPOUND_ASSIGN plus the token index of their operator.
 */
public class JSBinaryNode extends JSNode {

	public JSBinaryNode(short nodeType, JSNode lhs, JSNode rhs) {
		super(nodeType, lhs, rhs);
	}

	public JSNode getLeftHandSide() {
		return child(0);
	}

	public JSNode getRightHandSide() {
		return child(1);
	}
}
