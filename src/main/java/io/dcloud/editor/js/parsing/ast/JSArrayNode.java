/*
 * Array literal node holding its elements as direct children, dispatched to the walker.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * An array literal: its elements.
 */
public class JSArrayNode extends JSNode {

	public JSArrayNode(JSNode... children) {
		super(JSNodeTypes.ARRAY, children);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
