/*
 * Reads the lexemes once, keeping a stack of open blocks with the root at the bottom and the first
 * lexeme of the current statement. An opening brace turns that statement into a rule, and a
 * closing brace closes it. At the end every node is shifted to where the source starts.
 */
package io.dcloud.editor.css.parsing;

import io.dcloud.editor.css.parsing.ast.CSSCommentNode;
import io.dcloud.editor.css.parsing.ast.CSSFontFaceNode;
import io.dcloud.editor.css.parsing.ast.CSSKeyFramesNode;
import io.dcloud.editor.css.parsing.ast.CSSMediaNode;
import io.dcloud.editor.css.parsing.ast.CSSNode;
import io.dcloud.editor.css.parsing.ast.CSSPageNode;
import io.dcloud.editor.css.parsing.ast.CSSRuleNode;
import io.dcloud.editor.css.parsing.lexer.CSSLexemeProvider;
import io.dcloud.editor.css.parsing.lexer.CSSTokenType;
import io.dcloud.parsing.IParseState;
import io.dcloud.parsing.ParseResult;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;
import io.dcloud.parsing.util.ParseUtil;

import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.jface.text.Document;

/**
 * Builds the tree of the blocks of CSS and its dialects by matching braces: every block is a
 * rule, nested as written, with the comments among the children of the block holding them.
 * Declarations give no nodes. A block still open at the end reaches to the end.
 */
public class CSSParser {

	public ParseResult parse(IParseState state) {
		String source = state.getSource();
		CSSLexemeProvider lexemes = new CSSLexemeProvider(new Document(source), new Range(0, source.length() - 1),
				new CSSTokenScanner());
		CSSParseRootNode root = new CSSParseRootNode();
		root.setLocation(0, source.length() - 1);
		Deque<CSSNode> open = new ArrayDeque<CSSNode>();
		open.push(root);
		// First lexeme since the last brace or semicolon; it starts the next rule's name and its
		// type picks the rule's class.
		Lexeme<CSSTokenType> first = null;
		for (int i = 0; i < lexemes.size(); i++) {
			Lexeme<CSSTokenType> lexeme = lexemes.getLexeme(i);
			CSSNode node = null;
			switch (lexeme.getType()) {
			case COMMENT:
				node = new CSSCommentNode();
				node.setLocation(lexeme.getStartingOffset(), lexeme.getEndingOffset());
				open.peek().addChild(node);
				// Continuing keeps first as it is, so a comment before a brace neither starts nor
				// breaks the rule's name.
				continue;
			case LCURLY:
				node = createRule(first != null && first.getType() == CSSTokenType.AT_RULE ? first.getText().toLowerCase() : "");
				// With nothing before the brace, as in "{ }", the name is empty and the rule
				// starts at the brace.
				int start = first == null ? lexeme.getStartingOffset() : first.getStartingOffset();
				node.setName(source.substring(start, lexeme.getStartingOffset()).trim());
				node.setLocation(start, lexeme.getEndingOffset());
				open.peek().addChild(node);
				open.push(node);
				break;
			case RCURLY:
				// The root is never popped, so a stray closing brace is skipped.
				if (open.size() > 1) {
					node = open.pop();
					node.setLocation(node.getStartingOffset(), lexeme.getEndingOffset());
				}
				break;
			case SEMICOLON:
				break;
			default:
				if (first == null) {
					first = lexeme;
				}
				// Only the statement's first lexeme is kept.
				continue;
			}
			first = null;
		}
		while (open.size() > 1) {
			CSSNode node = open.pop();
			node.setLocation(node.getStartingOffset(), root.getEndingOffset());
		}
		// Lexemes were read from offset zero of the source alone.
		ParseUtil.addOffset(root, state.getStartingOffset(), false);
		return new ParseResult(root);
	}

	private static CSSNode createRule(String atKeyword) {
		switch (atKeyword) {
		case "@media":
			return new CSSMediaNode();
		case "@page":
			return new CSSPageNode();
		case "@font-face":
			return new CSSFontFaceNode();
		default:
			// "@-webkit-keyframes" also ends in "keyframes"; an empty or other keyword gives a
			// plain rule.
			return atKeyword.endsWith("keyframes") ? new CSSKeyFramesNode() : new CSSRuleNode();
		}
	}
}
