package io.dcloud.editor.css.parsing.lexer;

/**
 * The kinds of CSS tokens. FUNCTION is a parenthesised group, which follows the function's name
 * as a token of its own; AT_RULE is an at-keyword other than "@import".
 */
public enum CSSTokenType {
	IDENTIFIER, NUMBER, FUNCTION, DOUBLE_QUOTED_STRING, SINGLE_QUOTED_STRING, IMPORT, AT_RULE, COMMENT, LCURLY, RCURLY,
	COLON, SEMICOLON, COMMA, EQUAL, OTHER
}
