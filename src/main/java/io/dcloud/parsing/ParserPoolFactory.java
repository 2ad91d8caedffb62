package io.dcloud.parsing;

import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.JSParser;

/**
 * Parses a text with the parser of its content type; each call gets a parser of its own.
 */
public class ParserPoolFactory {

	public static final String JS = "com.aptana.contenttype.js";

	public static ParseResult parse(String contentTypeId, IParseState state) {
		if (JS.equals(contentTypeId)) {
			return new JSParser().parse(state);
		}
		throw new IllegalArgumentException("No parser for " + contentTypeId);
	}

	public static ParseResult parse(String contentTypeId, String source) {
		return parse(contentTypeId, source, 0);
	}

	public static ParseResult parse(String contentTypeId, String source, int startingOffset) {
		return parse(contentTypeId, new JSParseState(source, startingOffset, true, true));
	}
}
