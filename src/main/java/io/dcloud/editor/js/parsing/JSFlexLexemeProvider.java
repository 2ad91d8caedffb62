/*
 * Turns a span of document text into lexemes. It runs a JSFlexScanner over just that substring and
 * adds the substring's start to each token's offsets, so every lexeme carries document offsets.
 */
package io.dcloud.editor.js.parsing;

import io.dcloud.editor.common.contentassist.LexemeProvider;
import io.dcloud.editor.js.parsing.lexer.JSTokenType;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Lexeme;

import org.eclipse.jface.text.IDocument;

import beaver.Scanner;
import beaver.Symbol;

/**
 * The JavaScript tokens of a document range, at document offsets; comments are left out.
 */
public class JSFlexLexemeProvider extends LexemeProvider<JSTokenType> {

	/**
	 * @param scanner
	 *            a JSFlexScanner
	 */
	public JSFlexLexemeProvider(IDocument document, IRange range, Scanner scanner) {
		scan(document.get(), range.getStartingOffset(), range.getEndingOffset(), (JSFlexScanner) scanner);
	}

	/**
	 * Takes the tokens of the line that holds the offset.
	 */
	public JSFlexLexemeProvider(IDocument document, int offset, Scanner scanner) {
		String text = document.get();
		int end = text.indexOf('\n', offset);
		// The line starts after the previous line end and ends at the next one. Example: in
		// "ab\ncd" at offset 4 that is 3 to 5, giving "cd"; at offset 0, lastIndexOf returns -1,
		// so the line starts at 0.
		scan(text, text.lastIndexOf('\n', offset - 1) + 1, end < 0 ? text.length() : end, (JSFlexScanner) scanner);
	}

	private void scan(String text, int start, int end, JSFlexScanner scanner) {
		int from = Math.max(0, Math.min(start, text.length()));
		// The end is inclusive, hence end + 1. Both bounds are clamped to the text, so a range
		// past the end scans a shorter or empty string.
		scanner.setSource(text.substring(from, Math.max(from, Math.min(end + 1, text.length()))));
		for (Symbol token = scanner.scan(); token.getId() != JSTokenType.EOF.getIndex(); token = scanner.scan()) {
			fLexemes.add(new Lexeme<JSTokenType>(JSTokenType.get(token.getId()), from + token.getStart(), from + token.getEnd(),
					(String) token.value));
		}
	}
}
