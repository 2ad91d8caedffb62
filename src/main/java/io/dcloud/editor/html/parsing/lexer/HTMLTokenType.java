package io.dcloud.editor.html.parsing.lexer;

/**
 * The kinds of HTML tokens. SCRIPT and STYLE are the raw content of those elements; the kinds
 * from TAG_NAME on are the parts of a tag after its "<" or "</".
 */
public enum HTMLTokenType {
	TEXT, COMMENT, DOCTYPE, SCRIPT, STYLE, TAG_START, END_TAG_START, TAG_NAME, ATTRIBUTE, EQUAL, ATTRIBUTE_VALUE,
	TAG_END, TAG_SELF_CLOSE
}
