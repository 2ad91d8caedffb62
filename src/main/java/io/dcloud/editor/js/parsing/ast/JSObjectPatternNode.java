package io.dcloud.editor.js.parsing.ast;

/**
 * {...} on the left of a destructuring: its JSBindingPropertyValueNodes.
 */
public class JSObjectPatternNode extends JSNode {

	public JSObjectPatternNode(JSNode... children) {
		super(JSNodeTypes.OBJECT_PATTERN, children);
	}
}
