package io.dcloud.parsing.lexer;

/**
 * A start and end offset, kept exactly as given.
 */
public class Range implements IRange {

	private final int fStart;
	private final int fEnd;

	public Range(int start, int end) {
		fStart = start;
		fEnd = end;
	}

	@Override
	public int getStartingOffset() {
		return fStart;
	}

	@Override
	public int getEndingOffset() {
		return fEnd;
	}

	@Override
	public int getLength() {
		return fEnd - fStart + 1;
	}
}
