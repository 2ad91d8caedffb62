package io.dcloud.editor.html.parsing.lexer;

import io.dcloud.editor.common.contentassist.LexemeProvider;
import io.dcloud.parsing.lexer.Lexeme;

/**
 * The tokens of an HTML text in document offsets. A tag gives "<" (or "</"), its name, attribute
 * names, "=", values with their quotes and ">" (or "/>"); a tag cut short by the next "<" ends
 * there. Text, comments and declarations are one token each, and so is the content of a script
 * or style element, which is not read as markup.
 */
public class HTMLLexemeProvider extends LexemeProvider<HTMLTokenType> {

	private final String fSource;
	private final int fOffset;
	private int fPos;

	/**
	 * @param offset
	 *            the document offset of the source's first character
	 */
	public HTMLLexemeProvider(String source, int offset) {
		fSource = source;
		fOffset = offset;
		while (fPos < source.length()) {
			if (source.startsWith("<!--", fPos)) {
				int end = source.indexOf("-->", fPos + 4);
				add(HTMLTokenType.COMMENT, end < 0 ? source.length() : end + 3);
			} else if (isTagStart(fPos)) {
				tag();
			} else {
				int end = fPos + 1;
				while (end < source.length() && !isTagStart(end)) {
					end++;
				}
				add(HTMLTokenType.TEXT, end);
			}
		}
	}

	/**
	 * @return SCRIPT or STYLE for the elements whose content is raw text, else null
	 */
	public static HTMLTokenType getRawTextType(String tagName) {
		return "script".equalsIgnoreCase(tagName) ? HTMLTokenType.SCRIPT
				: "style".equalsIgnoreCase(tagName) ? HTMLTokenType.STYLE : null;
	}

	/**
	 * @return the index of the last token of the tag whose "<" or "</" has the given index
	 */
	public int getTagEndIndex(int index) {
		while (index + 1 < size() && getLexeme(index + 1).getType().compareTo(HTMLTokenType.TAG_NAME) >= 0) {
			index++;
		}
		return index;
	}

	private boolean isTagStart(int pos) {
		if (fSource.charAt(pos) != '<' || pos + 1 >= fSource.length()) {
			return false;
		}
		char c = fSource.charAt(pos + 1);
		return Character.isLetter(c) || c == '!' || c == '?'
				|| c == '/' && pos + 2 < fSource.length() && Character.isLetter(fSource.charAt(pos + 2));
	}

	private void tag() {
		char c = fSource.charAt(fPos + 1);
		if (c == '!' || c == '?') {
			int end = fSource.indexOf('>', fPos);
			add(HTMLTokenType.DOCTYPE, end < 0 ? fSource.length() : end + 1);
			return;
		}
		boolean endTag = c == '/';
		add(endTag ? HTMLTokenType.END_TAG_START : HTMLTokenType.TAG_START, fPos + (endTag ? 2 : 1));
		String name = add(HTMLTokenType.TAG_NAME, scan("/><"));
		HTMLTokenType last = HTMLTokenType.TAG_NAME;
		while (fPos < fSource.length() && last != HTMLTokenType.TAG_END && last != HTMLTokenType.TAG_SELF_CLOSE) {
			char ch = fSource.charAt(fPos);
			int end;
			if (Character.isWhitespace(ch) || ch == '/' && !fSource.startsWith("/>", fPos)) {
				fPos++;
				continue;
			} else if (ch == '<') {
				return;
			} else if (ch == '>' || ch == '=') {
				last = ch == '>' ? HTMLTokenType.TAG_END : HTMLTokenType.EQUAL;
				end = fPos + 1;
			} else if (ch == '/') {
				last = HTMLTokenType.TAG_SELF_CLOSE;
				end = fPos + 2;
			} else if (ch == '"' || ch == '\'') {
				last = HTMLTokenType.ATTRIBUTE_VALUE;
				end = fSource.indexOf(ch, fPos + 1);
				end = end < 0 ? fSource.length() : end + 1;
			} else if (last == HTMLTokenType.EQUAL) {
				last = HTMLTokenType.ATTRIBUTE_VALUE;
				end = scan(">");
			} else {
				last = HTMLTokenType.ATTRIBUTE;
				end = scan("/><=\"'");
			}
			add(last, end);
		}
		HTMLTokenType raw = getRawTextType(name);
		if (!endTag && last == HTMLTokenType.TAG_END && raw != null) {
			int end = fPos;
			while (end < fSource.length() && !fSource.regionMatches(true, end, "</" + name, 0, name.length() + 2)) {
				end++;
			}
			if (end > fPos) {
				add(raw, end);
			}
		}
	}

	/**
	 * @return the position of the first whitespace or stop character from the current one
	 */
	private int scan(String stops) {
		int end = fPos;
		while (end < fSource.length() && !Character.isWhitespace(fSource.charAt(end)) && stops.indexOf(fSource.charAt(end)) < 0) {
			end++;
		}
		return end;
	}

	private String add(HTMLTokenType type, int end) {
		String text = fSource.substring(fPos, end);
		fLexemes.add(new Lexeme<HTMLTokenType>(type, fOffset + fPos, fOffset + end - 1, text));
		fPos = end;
		return text;
	}
}
