package com.prirovio.language.js;

import com.prirovio.language.IContentProcessor;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.ILanguage;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.TextDocument;

import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * JavaScript and the scopes served like it.
 */
public class JSLanguage implements ILanguage {

	/**
	 * The proposals of the built-in JavaScript metadata.
	 */
	public static ICompletionProposal[] loadMetadataCompletions(String scope) {
		return new ICompletionProposal[0];
	}

	@Override
	public IContentProcessor getContentProcessor(String scope) {
		return null;
	}

	@Override
	public IHyperlinkDetector getHyperlinkDetector(String scope) {
		return null;
	}

	@Override
	public IParseRootNode createAST(String contents) {
		return null;
	}

	@Override
	public IFileStoreIndexingParticipant createIndexingParticipant(String fileName) {
		return null;
	}

	@Override
	public List<LanguageServer.OutlineItem> getOutlineItems(TextDocument document, IRange range) {
		return null;
	}
}
