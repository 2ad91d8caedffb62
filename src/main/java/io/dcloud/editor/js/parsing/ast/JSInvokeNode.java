/*
 * Ordinary call node, a JSCallNode of type INVOKE, dispatched to the walker's visit overload for
 * calls.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * A call: [callee, arguments].
 */
public class JSInvokeNode extends JSCallNode {

	public JSInvokeNode(JSNode callee, JSNode arguments) {
		super(JSNodeTypes.INVOKE, callee, arguments);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
