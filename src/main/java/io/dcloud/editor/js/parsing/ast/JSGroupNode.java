/*
 * Parenthesized expression node; accept hands it to the walker's matching visit overload.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * (expression)
 */
public class JSGroupNode extends JSNode {

	public JSGroupNode(JSNode... children) {
		super(JSNodeTypes.GROUP, children);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
