package io.dcloud.editor.js.parsing.ast;

/**
 * from "module": [string], covering the string only, so it prints as the quoted string; empty while the string is missing.
 */
public class JSFromClauseNode extends JSNode {

	public JSFromClauseNode(JSNode... children) {
		super(JSNodeTypes.FROM, children);
	}
}
