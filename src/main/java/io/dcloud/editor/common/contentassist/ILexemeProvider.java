package io.dcloud.editor.common.contentassist;

import io.dcloud.parsing.lexer.Lexeme;

/**
 * The tokens of a document range, in order.
 */
public interface ILexemeProvider<T> {

	/**
	 * @return the index of the lexeme holding the offset, negative if none
	 */
	int getLexemeIndex(int offset);

	/**
	 * @return the index of the last lexeme starting at or before the offset, -1 if none
	 */
	int getLexemeFloorIndex(int offset);

	/**
	 * @return null when the index is out of range
	 */
	Lexeme<T> getLexeme(int index);

	/**
	 * @return the last lexeme ending before the offset
	 */
	Lexeme<T> getPreviousLexeme(int offset);

	/**
	 * @return the first lexeme starting after the offset
	 */
	Lexeme<T> getNextLexeme(int offset);

	/**
	 * @return the first lexeme starting at or after the offset
	 */
	Lexeme<T> getCeilingLexeme(int offset);

	/**
	 * @return the lexeme holding the offset, null if none
	 */
	Lexeme<T> getLexemeFromOffset(int offset);

	Lexeme<T> getFirstLexeme();

	int size();
}
