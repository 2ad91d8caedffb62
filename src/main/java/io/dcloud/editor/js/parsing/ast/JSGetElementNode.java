/*
 * Bracket member access obj[index] as a binary node of type GET_ELEMENT, with its own walker
 * dispatch.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * lhs[rhs]: [object, index].
 */
public class JSGetElementNode extends JSBinaryNode {

	public JSGetElementNode(JSNode lhs, JSNode rhs) {
		super(JSNodeTypes.GET_ELEMENT, lhs, rhs);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
