package com.prirovio.language.css;

import com.prirovio.language.IContentProcessor;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.ILanguage;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.TextDocument;

import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.List;

/**
 * CSS and the scopes served like it.
 */
public class CSSLanguage implements ILanguage {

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
