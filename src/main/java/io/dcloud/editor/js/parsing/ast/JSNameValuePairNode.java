package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * A property of an object literal: [name, value]; [name] alone for the shorthand {a} and for a method a(){}, whose name child is the JSMethodNode.
 */
public class JSNameValuePairNode extends JSNode {

	private final Symbol fColon;

	public JSNameValuePairNode(JSNode name, Symbol colon, JSNode value) {
		super(JSNodeTypes.NAME_VALUE_PAIR, value == null ? new JSNode[] { name } : new JSNode[] { name, value });
		fColon = colon;
	}

	public JSNode getName() {
		return child(0);
	}

	/**
	 * @return null for the shorthand forms
	 */
	public JSNode getValue() {
		return child(1);
	}

	/**
	 * @return null for the shorthand forms
	 */
	public Symbol getColon() {
		return fColon;
	}
}
