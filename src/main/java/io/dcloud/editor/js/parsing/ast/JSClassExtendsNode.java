/*
 * Wraps the superclass expression of a class; getExtends returns its first child.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * extends expression
 */
public class JSClassExtendsNode extends JSNode {

	public JSClassExtendsNode(JSNode... children) {
		super(JSNodeTypes.CLASS_EXTENDS, children);
	}

	public JSNode getExtends() {
		return child(0);
	}
}
