package io.dcloud.editor.js.parsing.ast;

/**
 * A method of a class or the shorthand a(){} of an object literal: [name, parameters, body],
 * the name being an identifier, a string or a JSComputedPropertyNode.
 */
public class JSMethodNode extends JSFunctionNode {

	public JSMethodNode(JSNode name, JSNode parameters, JSNode body) {
		super(JSNodeTypes.METHOD, name, parameters, body);
	}

	public String getMethodName() {
		return JSObjectNode.keyOf(getName());
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
