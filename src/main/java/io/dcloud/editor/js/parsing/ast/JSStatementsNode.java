package io.dcloud.editor.js.parsing.ast;

/**
 * A block or a function body: its statements.
 */
public class JSStatementsNode extends JSNode {

	public JSStatementsNode(JSNode... children) {
		super(JSNodeTypes.STATEMENTS, children);
	}
}
