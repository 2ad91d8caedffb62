/*
 * Plain assignment as a binary node of type ASSIGN, so getLeftHandSide returns the target.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * lhs = rhs: [target, value].
 */
public class JSAssignmentNode extends JSBinaryNode {

	public JSAssignmentNode(JSNode lhs, JSNode rhs) {
		super(JSNodeTypes.ASSIGN, lhs, rhs);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
