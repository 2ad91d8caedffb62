package io.dcloud.parsing;

import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.JSParser;

/**
 * Parses a text with the parser of its content type; each call gets a parser of its own.
 */
public class ParserPoolFactory {

	public static final String JS = "com.aptana.contenttype.js";
	public static final String HTML = "com.aptana.contenttype.html";

	public static ParseResult parse(String contentTypeId, IParseState state) {
		if (JS.equals(contentTypeId)) {
			return new JSParser().parse(state);
		}
		if (HTML.equals(contentTypeId)) {
			return new HTMLParser().parse(state);
		}
		throw new IllegalArgumentException("No parser for " + contentTypeId);
	}

	public static ParseResult parse(String contentTypeId, String source) {
		return parse(contentTypeId, source, 0);
	}

	/**
	 * An HTML source is parsed with the trees of its scripts and styles.
	 */
	public static ParseResult parse(String contentTypeId, String source, int startingOffset) {
		if (HTML.equals(contentTypeId)) {
			HTMLParseState state = new HTMLParseState(source, startingOffset);
			state.setParseNestedLanguage(true);
			return parse(contentTypeId, state);
		}
		return parse(contentTypeId, new JSParseState(source, startingOffset, true, true));
	}
}
