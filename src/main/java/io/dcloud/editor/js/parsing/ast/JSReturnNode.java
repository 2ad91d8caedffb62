/*
 * Models a return statement: getExpression reads the first child, and accept routes walkers to the
 * return overload.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * return: [expression or JSEmptyNode].
 */
public class JSReturnNode extends JSNode {

	public JSReturnNode(JSNode... children) {
		super(JSNodeTypes.RETURN, children);
	}

	public JSNode getExpression() {
		return child(0);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
