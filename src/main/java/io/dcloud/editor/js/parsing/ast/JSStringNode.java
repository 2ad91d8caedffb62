package io.dcloud.editor.js.parsing.ast;

import beaver.Symbol;

/**
 * A string literal; its text keeps the quotes.
 */
public class JSStringNode extends JSNode {

	public JSStringNode(Symbol token) {
		super(token, JSNodeTypes.STRING);
	}

	/**
	 * @return the text between the quotes
	 */
	public String getString() {
		String text = toString();
		return text.substring(1, text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0) ? text.length() - 1 : text.length());
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
