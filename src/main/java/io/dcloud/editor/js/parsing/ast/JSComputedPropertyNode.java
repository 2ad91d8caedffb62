package io.dcloud.editor.js.parsing.ast;

/**
 * A computed key [expression]; it covers the expression only, so it prints as the expression.
 */
public class JSComputedPropertyNode extends JSNode {

	public JSComputedPropertyNode(JSNode... children) {
		super(JSNodeTypes.COMPUTED_PROPERTY, children);
	}
}
