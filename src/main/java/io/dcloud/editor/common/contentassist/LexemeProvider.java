/*
 * Every query rests on the binary search in getLexemeFloorIndex, which needs fLexemes sorted by
 * starting offset; getLexeme turns any index out of range into null.
 */
package io.dcloud.editor.common.contentassist;

import io.dcloud.parsing.lexer.Lexeme;

import java.util.ArrayList;
import java.util.List;

/**
 * A lexeme provider over a list that its subclass fills in document order.
 */
public abstract class LexemeProvider<T> implements ILexemeProvider<T> {

	protected final List<Lexeme<T>> fLexemes = new ArrayList<Lexeme<T>>();

	@Override
	public int getLexemeIndex(int offset) {
		int index = getLexemeFloorIndex(offset);
		// The ending offset counts as inside, so an offset equal to it still finds the lexeme.
		return index >= 0 && offset <= fLexemes.get(index).getEndingOffset() ? index : -1;
	}

	@Override
	public int getLexemeFloorIndex(int offset) {
		// binary search for the last lexeme that starts at or before offset
		int low = 0;
		int high = fLexemes.size() - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			if (fLexemes.get(mid).getStartingOffset() <= offset) {
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		// high ends on the last start at or before offset; for example, with starts [0, 5, 9] and
		// offset 6, the search ends with high = 1, and an offset before 0 gives -1.
		return high;
	}

	@Override
	public Lexeme<T> getLexeme(int index) {
		return index >= 0 && index < fLexemes.size() ? fLexemes.get(index) : null;
	}

	@Override
	public Lexeme<T> getPreviousLexeme(int offset) {
		int index = getLexemeFloorIndex(offset);
		// Steps back over lexemes reaching the offset, so the result ends strictly before it.
		while (index >= 0 && fLexemes.get(index).getEndingOffset() >= offset) {
			index--;
		}
		return getLexeme(index);
	}

	@Override
	public Lexeme<T> getNextLexeme(int offset) {
		return getLexeme(getLexemeFloorIndex(offset) + 1);
	}

	@Override
	public Lexeme<T> getCeilingLexeme(int offset) {
		// Searching from offset - 1 lets a lexeme that starts exactly at offset count; for
		// example, with starts [0, 5, 9] and offset 5, the floor of 4 is index 0, so index 1 is
		// returned.
		return getLexeme(getLexemeFloorIndex(offset - 1) + 1);
	}

	@Override
	public Lexeme<T> getLexemeFromOffset(int offset) {
		return getLexeme(getLexemeIndex(offset));
	}

	@Override
	public Lexeme<T> getFirstLexeme() {
		return getLexeme(0);
	}

	@Override
	public int size() {
		return fLexemes.size();
	}
}
