package io.dcloud.editor.js.parsing.lexer;

import java.util.HashMap;
import java.util.Map;

/**
 * The kinds of JavaScript token. The position of a constant is the symbol id that JSFlexScanner
 * gives its tokens, so the order must not change.
 */
public enum JSTokenType {
	EOF("<EOF>"), IDENTIFIER("<identifier>"), LCURLY("{"), LPAREN("("), LBRACKET("["), RBRACKET("]"), SEMICOLON(";"),
	ELLIPSIS("..."), QUESTION("?"), QUESTION_DOT("?."), QUESTION_QUESTION("??", 1), COLON(":"), EQUAL("="),
	EQUAL_EQUAL("==", 7), EQUAL_EQUAL_EQUAL("===", 7), EXCLAMATION_EQUAL("!=", 7), EXCLAMATION_EQUAL_EQUAL("!==", 7),
	LESS("<", 8), GREATER(">", 8), LESS_EQUAL("<=", 8), GREATER_EQUAL(">=", 8), PLUS("+", 10), MINUS("-", 10),
	STAR("*", 11), FORWARD_SLASH("/", 11), PERCENT("%", 11), STAR_STAR("**", 12), PLUS_PLUS("++"), MINUS_MINUS("--"),
	LESS_LESS("<<", 9), GREATER_GREATER(">>", 9), GREATER_GREATER_GREATER(">>>", 9), AMPERSAND("&", 6), PIPE("|", 4),
	CARET("^", 5), EXCLAMATION("!"), COMMA(","), RPAREN(")"), TILDE("~"), AMPERSAND_AMPERSAND("&&", 3),
	PIPE_PIPE("||", 2), PLUS_EQUAL("+="), MINUS_EQUAL("-="), STAR_EQUAL("*="), FORWARD_SLASH_EQUAL("/="),
	PERCENT_EQUAL("%="), STAR_STAR_EQUAL("**="), LESS_LESS_EQUAL("<<="), GREATER_GREATER_EQUAL(">>="),
	GREATER_GREATER_GREATER_EQUAL(">>>="), AMPERSAND_EQUAL("&="), RCURLY("}"), PIPE_EQUAL("|="), CARET_EQUAL("^="),
	AMPERSAND_AMPERSAND_EQUAL("&&="), PIPE_PIPE_EQUAL("||="), DOT("."), QUESTION_QUESTION_EQUAL("??="), ARROW("=>"),
	IN("in", 8), BREAK("break"), CASE("case"), CATCH("catch"), CLASS("class"), CONST("const"), CONTINUE("continue"),
	DEBUGGER("debugger"), DEFAULT("default"), DELETE("delete"), DO("do"), ELSE("else"), EXPORT("export"),
	EXTENDS("extends"), FINALLY("finally"), FOR("for"), FUNCTION("function"), IF("if"), IMPORT("import"),
	INSTANCEOF("instanceof", 8), NEW("new"), RETURN("return"), SUPER("super"), SWITCH("switch"), THIS("this"),
	THROW("throw"), TRY("try"), TYPEOF("typeof"), VAR("var"), VOID("void"), WHILE("while"), WITH("with"),
	NULL("null"), TRUE("true"), FALSE("false"), NUMBER("<number>"), STRING("<string>"), REGEX("<regex>"),
	TEMPLATE("<template>"), JSX("<jsx>"), COMMENT("<comment>"), ERROR("<error>");

	private static final JSTokenType[] VALUES = values();
	private static final Map<String, JSTokenType> BY_NAME = new HashMap<String, JSTokenType>();
	static {
		for (JSTokenType type : VALUES) {
			BY_NAME.put(type.fName, type);
		}
	}

	private final String fName;
	private final int fPrecedence;

	JSTokenType(String name) {
		this(name, 0);
	}

	JSTokenType(String name, int precedence) {
		fName = name;
		fPrecedence = precedence;
	}

	/**
	 * @return the text of a keyword or punctuator, otherwise the kind in angle brackets
	 */
	public String getName() {
		return fName;
	}

	public short getIndex() {
		return (short) ordinal();
	}

	/**
	 * @return the precedence as a binary operator, 0 for other tokens
	 */
	public int getPrecedence() {
		return fPrecedence;
	}

	/**
	 * @return true for "=" and the compound assignments
	 */
	public boolean isAssignment() {
		return fPrecedence == 0 && fName.endsWith("=");
	}

	public static JSTokenType get(short index) {
		return VALUES[index];
	}

	/**
	 * @return the keyword or punctuator with this text, null if none
	 */
	public static JSTokenType get(String name) {
		return BY_NAME.get(name);
	}
}
