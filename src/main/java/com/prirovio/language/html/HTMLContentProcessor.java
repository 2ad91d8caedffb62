package com.prirovio.language.html;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.IDocumentProvider;
import com.prirovio.language.Options;
import com.prirovio.language.js.JSContentProcessor;

import io.dcloud.editor.html.parsing.lexer.HTMLLexemeProvider;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Serves HTML documents, partitioned by {@link HTMLDocumentProvider}; the scripts in them as
 * JavaScript.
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

	/**
	 * Hands completion in a script element to JavaScript, over the script's range.
	 */
	@Override
	public ICompletionProposal[] computeCompletions(Options options) {
		IDocument document = getJFaceDocument();
		try {
			if (options.offset > 0 && "__js_default".equals(document.getPartition(options.offset - 1).getType())) {
				IRange script = getActiveScriptRange(document, options.offset - 1);
				options.range_start = script.getStartingOffset();
				options.range_length = script.getLength();
				JSContentProcessor processor = new JSContentProcessor();
				processor.init(getDocument(), getProject());
				return processor.computeCompletions(options);
			}
		} catch (BadLocationException e) {
			// an offset outside the document has no proposals
		}
		return super.computeCompletions(options);
	}

	@Override
	protected IDocumentProvider getDocumentProvider() {
		return new HTMLDocumentProvider();
	}
}
