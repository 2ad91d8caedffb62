/*
 * Models with; getExpression reads child 0, and with no accept override walkers visit both
 * children.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * with: [expression, body].
 */
public class JSWithNode extends JSNode {

	public JSWithNode(JSNode... children) {
		super(JSNodeTypes.WITH, children);
	}

	public JSNode getExpression() {
		return child(0);
	}
}
