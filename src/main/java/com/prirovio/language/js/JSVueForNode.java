package com.prirovio.language.js;

import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;

import beaver.Symbol;

/**
 * The expression of a v-for or for attribute, (item, index) in list: [parameters, list], the list
 * alone when it names no item.
 */
public class JSVueForNode extends JSNode {

	public static final short VUE_FOR = 60;

	/**
	 * @param in
	 *            the in keyword
	 */
	public JSVueForNode(Symbol in, JSParametersNode params, JSNode list) {
		super(VUE_FOR, params == null ? new JSNode[] { list } : new JSNode[] { params, list });
	}

	/**
	 * @return null when it names no item
	 */
	public JSParametersNode getParams() {
		return getFirstChild() instanceof JSParametersNode ? (JSParametersNode) getFirstChild() : null;
	}

	public JSNode getList() {
		return (JSNode) getLastChild();
	}
}
