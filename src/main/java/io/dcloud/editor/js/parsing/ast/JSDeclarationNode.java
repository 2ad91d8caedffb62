package io.dcloud.editor.js.parsing.ast;

/**
 * One declaration: [name or pattern, initializer or JSEmptyNode].
 */
public class JSDeclarationNode extends JSNode {

	public JSDeclarationNode(JSNode... children) {
		super(JSNodeTypes.DECLARATION, children);
	}

	public JSNode getIdentifier() {
		return child(0);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
