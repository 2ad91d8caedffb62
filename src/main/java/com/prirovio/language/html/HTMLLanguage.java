package com.prirovio.language.html;

import com.prirovio.language.CommonLspLanguage;
import com.prirovio.language.IContentProcessor;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.ILanguage;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.LanguageServer.OutlineItem;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.JSLanguage;

import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.util.List;

/**
 * HTML and the scopes served like it.
 */
public class HTMLLanguage implements ILanguage {

	@Override
	public IContentProcessor getContentProcessor(String scope) {
		// A scope whose language server runs (PHP) is handed to that server's language.
		ILanguage lsp = LanguageServer.getLanguage(scope);
		return lsp instanceof CommonLspLanguage ? lsp.getContentProcessor(scope) : new HTMLContentProcessor();
	}

	/**
	 * The detector routes by the scope of the document itself.
	 */
	@Override
	public IHyperlinkDetector getHyperlinkDetector(String scope) {
		return new VueHyperlinkDetector();
	}

	/**
	 * Parses the document with the trees of its scripts and styles.
	 */
	@Override
	public IParseRootNode createAST(String contents) {
		return ParserPoolFactory.parse(ParserPoolFactory.HTML, contents).getRootNode();
	}

	@Override
	public IFileStoreIndexingParticipant createIndexingParticipant(String fileName) {
		return null;
	}

	/**
	 * Lists the elements of the whole document, each with the elements inside it.
	 */
	@Override
	public List<LanguageServer.OutlineItem> getOutlineItems(TextDocument document, IRange range) {
		OutlineItem top = new OutlineItem();
		addOutline(createAST(document.get()), top);
		return top.children;
	}

	private static void addOutline(IParseNode node, OutlineItem parent) {
		for (IParseNode child : node) {
			if (child instanceof HTMLElementNode) {
				String name = ((HTMLElementNode) child).getName();
				int start = child.getStartingOffset();
				addOutline(child, JSLanguage.item(parent, name, child, new Range(start + 1, start + name.length()), null));
			}
		}
	}
}
