/*
 * Ternary node; the test is child 0 and has no getter, while the two branches are children 1 and
 * 2.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * test ? a : b: [test, a, b].
 */
public class JSConditionalNode extends JSNode {

	public JSConditionalNode(JSNode... children) {
		super(JSNodeTypes.CONDITIONAL, children);
	}

	public JSNode getTrueExpression() {
		return child(1);
	}

	public JSNode getFalseExpression() {
		return child(2);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
