package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * A token the parser could not place.
 */
public class JSErrorNode extends JSNode {

	public JSErrorNode(Symbol token) {
		super(token, JSNodeTypes.ERROR);
	}
}
