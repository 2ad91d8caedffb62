package io.dcloud.editor.js.parsing.ast;

/**
 * The arguments of a call, from "(" to ")".
 */
public class JSArgumentsNode extends JSNode {

	public JSArgumentsNode(JSNode... children) {
		super(JSNodeTypes.ARGUMENTS, children);
	}

	@Override
	public boolean isEmpty() {
		return !hasChildren();
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
