package io.dcloud.parsing.lexer;

/**
 * A range of offsets whose end is inclusive.
 */
public interface IRange {

	int getStartingOffset();

	int getEndingOffset();

	/**
	 * end - start + 1
	 */
	int getLength();
}
