/*
 * Holds the text a parser gets and the document offset of its first character, which is 0 when
 * only the text is given.
 */
package io.dcloud.parsing;

public class ParseState implements IParseState {

	private final String fSource;
	private final int fStartingOffset;

	public ParseState(String source) {
		this(source, 0);
	}

	public ParseState(String source, int startingOffset) {
		fSource = source;
		fStartingOffset = startingOffset;
	}

	@Override
	public String getSource() {
		return fSource;
	}

	@Override
	public int getStartingOffset() {
		return fStartingOffset;
	}
}
