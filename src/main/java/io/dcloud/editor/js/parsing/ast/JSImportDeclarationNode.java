package io.dcloud.editor.js.parsing.ast;

/**
 * import: [JSImportClauseNode, JSFromClauseNode], or the from clause alone for import "x".
 */
public class JSImportDeclarationNode extends JSNode {

	public JSImportDeclarationNode(JSNode... children) {
		super(JSNodeTypes.IMPORT, children);
	}

	/**
	 * @return the JSFromClauseNode
	 */
	public JSNode getFromNode() {
		return (JSNode) getLastChild();
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
