package io.dcloud.editor.js.parsing.ast;

/**
 * for: [init, test, update, body], or [left, right, body] for for-in and for-of.
 */
public class JSForNode extends JSNode {

	public JSForNode(JSNode... children) {
		super(JSNodeTypes.FOR, children);
	}
}
