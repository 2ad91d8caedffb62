package io.dcloud.parsing;

/**
 * The text handed to a parser and the document offset of its first character.
 */
public interface IParseState {

	String getSource();

	int getStartingOffset();
}
