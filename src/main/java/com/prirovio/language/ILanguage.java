package com.prirovio.language;

import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.List;

/**
 * A language the server serves for one or more scopes. Each member may answer null where the
 * language has nothing to offer.
 */
public interface ILanguage {

	IContentProcessor getContentProcessor(String scope);

	IHyperlinkDetector getHyperlinkDetector(String scope);

	IParseRootNode createAST(String contents);

	IFileStoreIndexingParticipant createIndexingParticipant(String fileName);

	List<LanguageServer.OutlineItem> getOutlineItems(TextDocument document, IRange range);
}
