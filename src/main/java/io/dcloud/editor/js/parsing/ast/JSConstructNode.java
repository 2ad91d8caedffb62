package io.dcloud.editor.js.parsing.ast;

/**
 * new X(...): [constructor, arguments]; without parentheses the arguments are empty.
 */
public class JSConstructNode extends JSCallNode {

	public JSConstructNode(JSNode callee, JSNode arguments) {
		super(JSNodeTypes.CONSTRUCT, callee, arguments);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
