/*
 * Wraps a spread's operand; with no accept override, walkers visit its children directly.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * ...expression
 */
public class JSSpreadElementNode extends JSNode {

	public JSSpreadElementNode(JSNode... children) {
		super(JSNodeTypes.SPREAD, children);
	}
}
