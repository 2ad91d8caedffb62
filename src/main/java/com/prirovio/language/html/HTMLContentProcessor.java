package com.prirovio.language.html;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.IDocumentProvider;

import io.dcloud.editor.html.parsing.lexer.HTMLLexemeProvider;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;

/**
 * Serves HTML documents, partitioned by {@link HTMLDocumentProvider}.
 */
public class HTMLContentProcessor extends CommonContentProcessor {

	/**
	 * @return the tokens of the whole document
	 */
	public static HTMLLexemeProvider createLexemeProvider(IDocument document, int offset) {
		return new HTMLLexemeProvider(document.get(), 0);
	}

	/**
	 * @return the content of the script or style element at the offset of a partitioned document
	 */
	public static IRange getActiveScriptRange(IDocument document, int offset) throws BadLocationException {
		ITypedRegion region = document.getPartition(offset);
		return new Range(region.getOffset(), region.getOffset() + region.getLength() - 1);
	}

	@Override
	protected IDocumentProvider getDocumentProvider() {
		return new HTMLDocumentProvider();
	}
}
