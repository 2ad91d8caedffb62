/*
 * A FastPartitioner is connected whose scanner lexes the full text on every scan. The scanner
 * turns start and end tags, comments, script and style content, and "{{ }}" runs in text into a
 * list of typed regions. The partitioner then reads that list in order through nextToken,
 * getTokenOffset and getTokenLength, which share the list and a cursor. The "__js_" and "__css_"
 * prefixes of these types are what HTMLContentProcessor routes on.
 */
package com.prirovio.language.html;

import com.prirovio.language.IDocumentProvider;

import io.dcloud.editor.common.CommonUtil;
import io.dcloud.editor.html.parsing.lexer.HTMLLexemeProvider;
import io.dcloud.editor.html.parsing.lexer.HTMLTokenType;
import io.dcloud.parsing.lexer.Lexeme;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.TypedRegion;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPartitionTokenScanner;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

/**
 * Partitions HTML: start tags are "__html_tag" ("__html_script" and "__html_style" for those
 * elements), end tags "__html_tag_close", comments "__html_comment", "{{ }}" in text
 * "__html_template", script content "__js_default" and style content "__css_default"; the rest
 * has the default type.
 */
public class HTMLDocumentProvider implements IDocumentProvider {

	/**
	 * The partitioner accepts only these content types, so every type the scanner emits must be
	 * listed here.
	 */
	private static final String[] TYPES = { "__html_tag", "__html_script", "__html_style", "__html_tag_close",
			"__html_comment", "__html_template", "__js_default", "__css_default" };
	/**
	 * Matches lazily up to the first "}}", or to the end of the text when it is unclosed; (?s)
	 * lets a match span lines.
	 */
	private static final Pattern TEMPLATE = Pattern.compile("(?s)\\{\\{.*?(\\}\\}|$)");

	@Override
	public void connect(IDocument document) {
		IDocumentPartitioner partitioner = new FastPartitioner(new PartitionScanner(), TYPES);
		partitioner.connect(document);
		document.setDocumentPartitioner(partitioner);
	}

	/**
	 * Gives the typed partitions of the whole document, whatever range it is asked for, as the
	 * documents it serves are not edited.
	 */
	private static class PartitionScanner implements IPartitionTokenScanner {

		private final List<TypedRegion> fRegions = new ArrayList<TypedRegion>();
		private int fIndex;

		@Override
		public void setRange(IDocument document, int offset, int length) {
			// Resets the state. fIndex starts at -1 so that the first nextToken moves to region 0.
			fRegions.clear();
			fIndex = -1;
			HTMLLexemeProvider lexemes = new HTMLLexemeProvider(document.get(), 0);
			for (int i = 0; i < lexemes.size(); i++) {
				Lexeme<HTMLTokenType> lexeme = lexemes.getLexeme(i);
				// The region spans up to the end of the lexeme at this index. The +1 below turns
				// the inclusive end into a length.
				int end = lexemes.getTagEndIndex(i);
				String type = null;
				switch (lexeme.getType()) {
				case TAG_START:
					// Reads the tag name right after the tag start to tell script and style
					// elements from other tags.
					HTMLTokenType raw = HTMLLexemeProvider.getRawTextType(lexemes.getLexeme(i + 1).getText());
					type = raw == HTMLTokenType.SCRIPT ? "__html_script" : raw == HTMLTokenType.STYLE ? "__html_style" : "__html_tag";
					break;
				case END_TAG_START:
					type = "__html_tag_close";
					break;
				case COMMENT:
					type = "__html_comment";
					break;
				case SCRIPT:
					type = "__js_default";
					break;
				case STYLE:
					type = "__css_default";
					break;
				case TEXT:
					// Text yields regions only for its "{{ }}" runs; the rest of the text gets no
					// region and stays in the default type.
					Matcher matcher = TEMPLATE.matcher(lexeme.getText());
					while (matcher.find()) {
						fRegions.add(new TypedRegion(lexeme.getStartingOffset() + matcher.start(),
								matcher.end() - matcher.start(), "__html_template"));
					}
					break;
				default:
				}
				if (type != null) {
					int start = lexeme.getStartingOffset();
					fRegions.add(new TypedRegion(start, lexemes.getLexeme(end).getEndingOffset() - start + 1, type));
				}
				// Moves to the index where the region ends, so the loop's i++ continues after it.
				i = end;
			}
		}

		@Override
		public void setPartialRange(IDocument document, int offset, int length, String contentType, int partitionOffset) {
			// A partial rescan repeats the full scan of the whole document.
			setRange(document, offset, length);
		}

		@Override
		public IToken nextToken() {
			// Each call moves the shared cursor on by one, returning EOF once every region has
			// been read.
			return ++fIndex < fRegions.size() ? CommonUtil.getToken(fRegions.get(fIndex).getType()) : Token.EOF;
		}

		@Override
		public int getTokenOffset() {
			// Valid only after nextToken has returned a token other than EOF.
			return fRegions.get(fIndex).getOffset();
		}

		@Override
		public int getTokenLength() {
			return fRegions.get(fIndex).getLength();
		}
	}
}
