/*
 * Arrow function node of type ARROW_FUNCTION; accept hands it to the walker's visit overload for
 * this class.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * (params) => body: [parameters, statements or expression].
 */
public class JSArrowFunctionNode extends JSNode {

	public JSArrowFunctionNode(JSNode... children) {
		super(JSNodeTypes.ARROW_FUNCTION, children);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
