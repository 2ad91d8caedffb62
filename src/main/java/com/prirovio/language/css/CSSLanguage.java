/*
 * Serves CSS-like style sheets: Stylus gets its own content processor, every other scope gets the
 * CSS one, and all scopes share the CSS hyperlink detector and parser. No indexing participant is
 * offered. The outline parses the whole document, ignoring the given range, and addOutline walks
 * the tree recursively, hanging each non-comment node under its parent's item.
 */
package com.prirovio.language.css;

import com.prirovio.language.IContentProcessor;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.ILanguage;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.LanguageServer.OutlineItem;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.JSLanguage;

import io.dcloud.editor.css.parsing.CSSParser;
import io.dcloud.editor.css.parsing.ast.CSSCommentNode;
import io.dcloud.editor.css.parsing.ast.CSSNode;
import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

import java.util.List;

/**
 * CSS and the scopes served like it.
 */
public class CSSLanguage implements ILanguage {

	@Override
	public IContentProcessor getContentProcessor(String scope) {
		return "source.stylus".equals(scope) ? new StylusContentProcessor() : new CSSContentProcessor();
	}

	@Override
	public IHyperlinkDetector getHyperlinkDetector(String scope) {
		return new CSSHyperlinkDetector();
	}

	@Override
	public IParseRootNode createAST(String contents) {
		return new CSSParser().parse(new ParseState(contents)).getRootNode();
	}

	@Override
	public IFileStoreIndexingParticipant createIndexingParticipant(String fileName) {
		return null;
	}

	/**
	 * Lists the rules of the whole document by their selectors or at-rules, each with the rules
	 * inside it.
	 */
	@Override
	public List<LanguageServer.OutlineItem> getOutlineItems(TextDocument document, IRange range) {
		// A placeholder root collects the top-level items; only its children are returned.
		OutlineItem top = new OutlineItem();
		addOutline(createAST(document.get()), top);
		return top.children;
	}

	private static void addOutline(IParseNode node, OutlineItem parent) {
		for (IParseNode child : node) {
			// Every child that is not a comment must be a CSSNode, since it is cast to one for its
			// name.
			if (!(child instanceof CSSCommentNode)) {
				String name = ((CSSNode) child).getName();
				int start = child.getStartingOffset();
				// Whitespace runs collapse to one space for display, but the range spans the raw
				// name: "a,\n  b" starting at 10 shows "a, b" and covers 10 to 15.
				addOutline(child, JSLanguage.item(parent, name.replaceAll("\\s+", " "), child,
						new Range(start, start + name.length() - 1), null));
			}
		}
	}
}
