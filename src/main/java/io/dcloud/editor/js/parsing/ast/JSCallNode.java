/*
 * Callee-plus-arguments node shared by calls and constructions; each subclass passes its own node
 * type to the constructor.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * A call or construction: [callee, JSArgumentsNode].
 */
public class JSCallNode extends JSNode {

	public JSCallNode(short nodeType, JSNode callee, JSNode arguments) {
		super(nodeType, callee, arguments);
	}

	public JSNode getExpression() {
		return child(0);
	}

	public JSNode getArguments() {
		return child(1);
	}
}
