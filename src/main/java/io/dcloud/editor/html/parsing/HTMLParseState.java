package io.dcloud.editor.html.parsing;

import io.dcloud.parsing.ParseState;

public class HTMLParseState extends ParseState {

	private boolean fParseNestedLanguage;

	public HTMLParseState(String source) {
		super(source);
	}

	public HTMLParseState(String source, int startingOffset) {
		super(source, startingOffset);
	}

	/**
	 * @param parse
	 *            true to give script and style elements the tree of their content
	 */
	public void setParseNestedLanguage(boolean parse) {
		fParseNestedLanguage = parse;
	}

	public boolean isParseNestedLanguage() {
		return fParseNestedLanguage;
	}
}
