package io.dcloud.editor.js.parsing.ast;

/**
 * What an import binds: [default name?, JSNamedImportsNode or JSImportSpecifierNode of * as name?].
 */
public class JSImportClauseNode extends JSNode {

	public JSImportClauseNode(JSNode... children) {
		super(JSNodeTypes.IMPORT_CLAUSE, children);
	}
}
