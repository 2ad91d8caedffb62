/*
 * Checks the CSS token scanner and parser by printing their output as strings. tree gives each
 * node's class name without CSS and Node, its quoted name and its offsets, with children in
 * parentheses, so one string compares the whole tree.
 */
package io.dcloud.editor.css.parsing;

import static org.junit.Assert.assertEquals;

import io.dcloud.editor.css.parsing.ast.CSSNode;
import io.dcloud.editor.css.parsing.lexer.CSSLexemeProvider;
import io.dcloud.editor.css.parsing.lexer.CSSTokenType;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;

import org.eclipse.jface.text.Document;
import org.junit.Test;

public class CSSParserTest {

	private static String tree(IParseNode node) {
		StringBuilder result = new StringBuilder(node.getClass().getSimpleName().replaceAll("CSS|Node", ""));
		result.append('"').append(((CSSNode) node).getName()).append('"').append(node.getStartingOffset()).append('-')
				.append(node.getEndingOffset());
		for (IParseNode child : node) {
			result.append(" (").append(tree(child)).append(')');
		}
		return result.toString();
	}

	@Test
	public void scansTokens() {
		String source = "@import 'a.css'; a:hover{b:url(\"x\") 2.5em;} /* c";
		StringBuilder result = new StringBuilder();
		// The range ends at the last character's offset, so the whole text is scanned. The
		// unclosed comment at the end still comes out as one COMMENT token.
		CSSLexemeProvider lexemes = new CSSLexemeProvider(new Document(source), new Range(0, source.length() - 1), new CSSTokenScanner());
		for (int i = 0; i < lexemes.size(); i++) {
			Lexeme<CSSTokenType> lexeme = lexemes.getLexeme(i);
			result.append(lexeme.getType()).append(':').append(lexeme.getText()).append(' ');
		}
		assertEquals("IMPORT:@import SINGLE_QUOTED_STRING:'a.css' SEMICOLON:; IDENTIFIER:a COLON:: IDENTIFIER:hover LCURLY:{ "
				+ "IDENTIFIER:b COLON:: IDENTIFIER:url FUNCTION:(\"x\") NUMBER:2.5em SEMICOLON:; RCURLY:} COMMENT:/* c ",
				result.toString());
	}

	@Test
	public void nestsBlocksByTheirBraces() {
		String source = "@media print{a,\nb{x:'}'}/*{*/}@page{}@font-face{}@-webkit-keyframes k{from{}}} c{d{";
		// ParseState starts at 5, so every offset is shifted by 5: the 83-character text spans 5
		// to 87. The brace inside quotes and the one inside the comment close nothing, and the
		// unclosed c{d{ blocks run to the end.
		assertEquals("ParseRoot\"null\"5-87 (Media\"@media print\"5-34 (Rule\"a,\nb\"18-28) (Comment\"null\"29-33)) (Page\"@page\"35-41) "
				+ "(FontFace\"@font-face\"42-53) (KeyFrames\"@-webkit-keyframes k\"54-81 (Rule\"from\"75-80)) (Rule\"c\"84-87 "
				+ "(Rule\"d\"86-87))", tree(new CSSParser().parse(new ParseState(source, 5)).getRootNode()));
	}
}
