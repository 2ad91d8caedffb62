package io.dcloud.editor.js.parsing.ast;

/**
 * export: [what is exported, JSFromClauseNode?]. export default {...} holds the object.
 */
public class JSExportDeclarationNode extends JSNode {

	public JSExportDeclarationNode(JSNode... children) {
		super(JSNodeTypes.EXPORT, children);
	}
}
