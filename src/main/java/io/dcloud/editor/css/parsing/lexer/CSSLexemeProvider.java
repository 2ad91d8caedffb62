/*
 * Runs the scanner over a range of the document and keeps, in scan order, each token tagged with a
 * CSSTokenType as a lexeme.
 */
package io.dcloud.editor.css.parsing.lexer;

import io.dcloud.editor.common.contentassist.LexemeProvider;
import io.dcloud.editor.css.parsing.CSSTokenScanner;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Lexeme;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.IToken;

/**
 * The tokens of a range of a CSS document, whitespace left out.
 */
public class CSSLexemeProvider extends LexemeProvider<CSSTokenType> {

	public CSSLexemeProvider(IDocument document, IRange range, CSSTokenScanner scanner) {
		String text = document.get();
		scanner.setRange(document, range.getStartingOffset(), range.getLength());
		for (IToken token = scanner.nextToken(); !token.isEOF(); token = scanner.nextToken()) {
			// Tokens without that data, such as whitespace, are skipped.
			if (token.getData() instanceof CSSTokenType) {
				int start = scanner.getTokenOffset();
				int end = start + scanner.getTokenLength();
				// Offsets are document offsets with an inclusive end, hence end - 1; the text is
				// cut from the whole document's text.
				fLexemes.add(new Lexeme<CSSTokenType>((CSSTokenType) token.getData(), start, end - 1, text.substring(start, end)));
			}
		}
	}
}
