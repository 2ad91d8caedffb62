/*
 * Walks the tokens of HTMLLexemeProvider one tag or text at a time and keeps a stack of open
 * elements whose top is the parent of each new node. A start tag adds an element and pushes it
 * unless it closes at once; an end tag pops up to its match and sets the end offsets of what it
 * pops. Elements left on the stack at the end close at the root's end.
 */
package io.dcloud.editor.html.parsing;

import io.dcloud.editor.css.parsing.CSSParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.html.parsing.ast.HTMLSpecialNode;
import io.dcloud.editor.html.parsing.ast.HTMLTextNode;
import io.dcloud.editor.html.parsing.lexer.HTMLLexemeProvider;
import io.dcloud.editor.html.parsing.lexer.HTMLTokenType;
import io.dcloud.parsing.IParseState;
import io.dcloud.parsing.ParseResult;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.ParseNode;
import io.dcloud.parsing.lexer.Lexeme;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds an HTML tree without correcting the markup: an end tag closes the nearest open element
 * of its name and the elements opened inside it, an end tag with no open element of its name is
 * left out, and an element still open at the end reaches to the end. Void elements and "/>" close
 * at once. Comments and declarations give no nodes.
 */
public class HTMLParser {

	private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList("area", "base", "br", "col",
			"embed", "hr", "img", "input", "link", "meta", "param", "source", "track", "wbr"));

	public ParseResult parse(IParseState state) {
		String source = state.getSource();
		int offset = state.getStartingOffset();
		boolean nested = state instanceof HTMLParseState && ((HTMLParseState) state).isParseNestedLanguage();
		HTMLLexemeProvider lexemes = new HTMLLexemeProvider(source, offset);
		HTMLParseRootNode root = new HTMLParseRootNode();
		// The root's end offset is inclusive, so an empty source gives an end one before its
		// start.
		root.setLocation(offset, offset + source.length() - 1);
		Deque<HTMLElementNode> open = new ArrayDeque<HTMLElementNode>();
		for (int i = 0; i < lexemes.size(); i++) {
			Lexeme<HTMLTokenType> lexeme = lexemes.getLexeme(i);
			IParseNode parent = open.isEmpty() ? root : open.peek();
			// For a token that is not a tag's "<" or "</", this is the token's own index, so the
			// step at the loop's end moves on by one.
			int end = lexemes.getTagEndIndex(i);
			switch (lexeme.getType()) {
			case SCRIPT:
			case STYLE:
				// The content is parsed from its own starting offset, so the nested tree's offsets
				// are document offsets.
				if (nested) {
					parent.addChild(lexeme.getType() == HTMLTokenType.SCRIPT
							? ParserPoolFactory.parse(ParserPoolFactory.JS, lexeme.getText(), lexeme.getStartingOffset()).getRootNode()
							: new CSSParser().parse(new ParseState(lexeme.getText(), lexeme.getStartingOffset())).getRootNode());
					break;
				}
				// else the content is text
			case TEXT:
				HTMLTextNode text = new HTMLTextNode();
				text.setLocation(lexeme.getStartingOffset(), lexeme.getEndingOffset());
				parent.addChild(text);
				break;
			case TAG_START:
				String name = lexemes.getLexeme(i + 1).getText();
				HTMLElementNode element = HTMLLexemeProvider.getRawTextType(name) == null ? new HTMLElementNode(name)
						: new HTMLSpecialNode(name);
				// This covers only the start tag; close() later stretches it to the end tag or to
				// the root's end.
				element.setLocation(lexeme.getStartingOffset(), lexemes.getLexeme(end).getEndingOffset());
				for (int k = i + 2; k <= end; k++) {
					if (lexemes.getLexeme(k).getType() == HTMLTokenType.ATTRIBUTE) {
						// Checking k + 2 against end keeps the lookahead inside this tag. For
						// example, in <a href="x" b>, href gets "x" and b gets no value.
						boolean valued = k + 2 <= end && lexemes.getLexeme(k + 1).getType() == HTMLTokenType.EQUAL
								&& lexemes.getLexeme(k + 2).getType() == HTMLTokenType.ATTRIBUTE_VALUE;
						element.addAttribute(lexemes.getLexeme(k), valued ? lexemes.getLexeme(k + 2) : null);
					}
				}
				parent.addChild(element);
				if (lexemes.getLexeme(end).getType() != HTMLTokenType.TAG_SELF_CLOSE
						&& !VOID_ELEMENTS.contains(name.toLowerCase())) {
					open.push(element);
				}
				break;
			case END_TAG_START:
				String endName = lexemes.getLexeme(i + 1).getText();
				// An ArrayDeque iterates from its head, where push adds, so the nearest open
				// element of the name is tried first.
				for (HTMLElementNode candidate : open) {
					if (candidate.getName().equalsIgnoreCase(endName)) {
						while (open.peek() != candidate) {
							// Elements opened inside the match end just before the "</" of this
							// end tag.
							close(open.pop(), lexeme.getStartingOffset() - 1);
						}
						close(open.pop(), lexemes.getLexeme(end).getEndingOffset());
						break;
					}
				}
				break;
			default:
			}
			// Skips the rest of the tag's tokens, which the code above has already read.
			i = end;
		}
		while (!open.isEmpty()) {
			close(open.pop(), root.getEndingOffset());
		}
		return new ParseResult(root);
	}

	private static void close(ParseNode element, int end) {
		element.setLocation(element.getStartingOffset(), end);
	}
}
