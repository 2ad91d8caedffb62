package io.dcloud.editor.js.parsing.ast;

/**
 * An imported name: [name, local name?].
 */
public class JSImportSpecifierNode extends JSNode {

	public JSImportSpecifierNode(JSNode... children) {
		super(JSNodeTypes.IMPORT_SPECIFIER, children);
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
