package io.dcloud.editor.js.parsing.ast;

/**
 * A property of an object pattern: [name] for {a}, [name, default] for {a = 1}, [JSNameValuePairNode] for {a: b}, [JSSpreadElementNode] for {...a}.
 */
public class JSBindingPropertyValueNode extends JSNode {

	public JSBindingPropertyValueNode(JSNode... children) {
		super(JSNodeTypes.BINDING_PROPERTY, children);
	}

	public JSNode getExpr() {
		return child(0);
	}
}
