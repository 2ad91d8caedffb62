package io.dcloud.editor.js.parsing;

import io.dcloud.editor.js.parsing.lexer.JSTokenType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import beaver.Scanner;
import beaver.Symbol;

/**
 * Splits JavaScript into tokens. A symbol's id is the index of its {@link JSTokenType}, its start
 * and end are offsets in the source with an inclusive end, and its value is its text. Comments
 * are not returned but kept aside; past the end the EOF symbol comes again and again.
 */
public class JSFlexScanner extends Scanner {

	/** After these a slash divides; elsewhere it starts a regular expression. */
	private static final Set<JSTokenType> OPERANDS = EnumSet.of(JSTokenType.IDENTIFIER, JSTokenType.NUMBER,
			JSTokenType.STRING, JSTokenType.TEMPLATE, JSTokenType.REGEX, JSTokenType.JSX, JSTokenType.RPAREN,
			JSTokenType.RBRACKET, JSTokenType.RCURLY, JSTokenType.THIS, JSTokenType.SUPER, JSTokenType.NULL,
			JSTokenType.TRUE, JSTokenType.FALSE);

	private String fSource = "";
	private int fPos;
	private JSTokenType fLast;
	private final List<Symbol> fComments = new ArrayList<Symbol>();

	public void setSource(String source) {
		fSource = source;
		fPos = 0;
		fLast = null;
		fComments.clear();
	}

	/**
	 * @return the comments passed so far
	 */
	List<Symbol> getComments() {
		return fComments;
	}

	@Override
	public Symbol nextToken() throws IOException, Scanner.Exception {
		return scan();
	}

	Symbol scan() {
		skipBlanks();
		int start = fPos;
		if (start >= fSource.length()) {
			return new Symbol(JSTokenType.EOF.getIndex(), start, start - 1, "");
		}
		char c = fSource.charAt(start);
		JSTokenType type;
		if (isIdentifierPart(c) && !Character.isDigit(c)) {
			while (fPos < fSource.length() && isIdentifierPart(fSource.charAt(fPos))) {
				fPos++;
			}
			type = JSTokenType.get(fSource.substring(start, fPos));
			if (type == null) {
				type = JSTokenType.IDENTIFIER;
			}
		} else if (Character.isDigit(c) || c == '.' && Character.isDigit(charAt(start + 1))) {
			number();
			type = JSTokenType.NUMBER;
		} else if (c == '"' || c == '\'') {
			fPos = skipString(start);
			type = JSTokenType.STRING;
		} else if (c == '`') {
			fPos = skipTemplate(start);
			type = JSTokenType.TEMPLATE;
		} else if (c == '/' && !OPERANDS.contains(fLast) && regex()) {
			type = JSTokenType.REGEX;
		} else {
			type = punctuator();
		}
		return token(type, start);
	}

	/**
	 * Reads a JSX element or fragment starting at the offset as one token; scanning goes on after
	 * it, and comments inside it are dropped.
	 */
	Symbol nextJsx(int start) {
		fComments.removeIf(comment -> comment.getStart() >= start);
		fPos = start;
		int depth = 0;
		while (fPos < fSource.length()) {
			char c = fSource.charAt(fPos);
			if (c == '<') {
				boolean closing = charAt(fPos + 1) == '/';
				while (++fPos < fSource.length() && fSource.charAt(fPos) != '>') {
					fPos = (fSource.charAt(fPos) == '{' ? skipCode(fPos + 1) : skipNested(fPos)) - 1;
				}
				depth += closing ? -1 : charAt(fPos - 1) == '/' ? 0 : 1;
				if (depth <= 0) {
					fPos++;
					break;
				}
			} else if (c == '{') {
				fPos = skipCode(fPos + 1) - 1;
			}
			fPos++;
		}
		return token(JSTokenType.JSX, start);
	}

	private Symbol token(JSTokenType type, int start) {
		fPos = Math.min(fPos, fSource.length());
		fLast = type;
		return new Symbol(type.getIndex(), start, fPos - 1, fSource.substring(start, fPos));
	}

	private char charAt(int index) {
		return index < fSource.length() ? fSource.charAt(index) : '\0';
	}

	private static boolean isIdentifierPart(char c) {
		return Character.isJavaIdentifierPart(c) && !Character.isIdentifierIgnorable(c) || c == '#'
				|| c > 0x7f && !Character.isWhitespace(c) && !Character.isSpaceChar(c) && c != '\uFEFF';
	}

	private void skipBlanks() {
		while (fPos < fSource.length()) {
			char c = fSource.charAt(fPos);
			int start = fPos;
			if (c == '/' && charAt(fPos + 1) == '*') {
				int end = fSource.indexOf("*/", fPos + 2);
				fPos = end < 0 ? fSource.length() : end + 2;
			} else if (c == '/' && charAt(fPos + 1) == '/' || fPos == 0 && fSource.startsWith("#!")) {
				while (fPos < fSource.length() && fSource.charAt(fPos) != '\n') {
					fPos++;
				}
			} else if (c <= ' ' || Character.isWhitespace(c) || Character.isSpaceChar(c) || c == '\uFEFF') {
				fPos++;
				continue;
			} else {
				return;
			}
			fComments.add(new Symbol(JSTokenType.COMMENT.getIndex(), start, fPos - 1, fSource.substring(start, fPos)));
		}
	}

	private void number() {
		boolean radix = fSource.charAt(fPos) == '0' && "xXoObB".indexOf(charAt(fPos + 1)) >= 0;
		boolean dot = false;
		for (; fPos < fSource.length(); fPos++) {
			char c = fSource.charAt(fPos);
			if (c == '.' && !dot && !radix) {
				dot = true;
			} else if (!Character.isLetterOrDigit(c) && c != '_'
					&& !((c == '+' || c == '-') && !radix && "eE".indexOf(fSource.charAt(fPos - 1)) >= 0)) {
				return;
			}
		}
	}

	/**
	 * Reads a regular expression from the slash; a line end before its closing slash makes it no
	 * regular expression.
	 */
	private boolean regex() {
		boolean inClass = false;
		for (int i = fPos + 1; i < fSource.length(); i++) {
			char c = fSource.charAt(i);
			if (c == '\n' || c == '\r') {
				return false;
			} else if (c == '\\') {
				i++;
			} else if (c == '[' || c == ']') {
				inClass = c == '[';
			} else if (c == '/' && !inClass) {
				for (fPos = i + 1; fPos < fSource.length() && isIdentifierPart(fSource.charAt(fPos)); fPos++) {
				}
				return true;
			}
		}
		return false;
	}

	private JSTokenType punctuator() {
		for (int length = 4; length > 0; length--) {
			if (fPos + length <= fSource.length()) {
				JSTokenType type = JSTokenType.get(fSource.substring(fPos, fPos + length));
				// "a?.5:b" is a conditional
				if (type != null && !(type == JSTokenType.QUESTION_DOT && Character.isDigit(charAt(fPos + 2)))) {
					fPos += length;
					return type;
				}
			}
		}
		fPos++;
		return JSTokenType.ERROR;
	}

	/**
	 * @return the offset after the string starting at the quote; an unclosed string ends before
	 *         its line end
	 */
	private int skipString(int start) {
		char quote = fSource.charAt(start);
		for (int i = start + 1; i < fSource.length(); i++) {
			char c = fSource.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == quote) {
				return i + 1;
			} else if (c == '\n') {
				return i;
			}
		}
		return fSource.length();
	}

	/**
	 * @return the offset after the template literal starting at the backquote
	 */
	private int skipTemplate(int start) {
		for (int i = start + 1; i < fSource.length(); i++) {
			char c = fSource.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == '`') {
				return i + 1;
			} else if (c == '$' && charAt(i + 1) == '{') {
				i = skipCode(i + 2) - 1;
			}
		}
		return fSource.length();
	}

	/**
	 * @return the offset after the "}" that closes the code starting at the offset
	 */
	private int skipCode(int start) {
		int depth = 0;
		for (int i = start; i < fSource.length(); i = skipNested(i)) {
			char c = fSource.charAt(i);
			if (c == '}' && depth-- == 0) {
				return i + 1;
			} else if (c == '{') {
				depth++;
			}
		}
		return fSource.length();
	}

	/**
	 * @return the offset after the string, template, comment or single character at the offset
	 */
	private int skipNested(int i) {
		char c = fSource.charAt(i);
		if (c == '"' || c == '\'') {
			return skipString(i);
		} else if (c == '`') {
			return skipTemplate(i);
		} else if (c == '/' && (charAt(i + 1) == '/' || charAt(i + 1) == '*')) {
			int end = charAt(i + 1) == '/' ? fSource.indexOf('\n', i) : fSource.indexOf("*/", i + 2) + 1;
			return end <= 0 ? fSource.length() : end + 1;
		}
		return i + 1;
	}
}
