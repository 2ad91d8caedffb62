package io.dcloud.editor.js.parsing.ast;

/**
 * {a, b as c} of an import: its JSImportSpecifierNodes.
 */
public class JSNamedImportsNode extends JSNode {

	public JSNamedImportsNode(JSNode... children) {
		super(JSNodeTypes.NAMED_IMPORTS, children);
	}
}
