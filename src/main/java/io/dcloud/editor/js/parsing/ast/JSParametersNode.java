package io.dcloud.editor.js.parsing.ast;

/**
 * The parameters of a function.
 */
public class JSParametersNode extends JSNode {

	public JSParametersNode(JSNode... children) {
		super(JSNodeTypes.PARAMETERS, children);
	}
}
