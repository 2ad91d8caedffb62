package io.dcloud.editor.css.parsing;

import io.dcloud.editor.css.internal.text.rules.IdentifierWithPrefixDetector;
import io.dcloud.editor.css.parsing.lexer.CSSTokenType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.ICharacterScanner;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WhitespaceRule;
import org.eclipse.jface.text.rules.WordRule;

/**
 * Scans CSS and its dialects into tokens whose data is their {@link CSSTokenType}; whitespace has
 * no data. "//" comments run to the end of the line. A string or a parenthesised group left open
 * ends at the end of its line, a comment at the end of the text.
 */
public class CSSTokenScanner extends RuleBasedScanner {

	private static final String PUNCTUATION = "{}:;,=";
	private static final CSSTokenType[] PUNCTUATION_TYPES = { CSSTokenType.LCURLY, CSSTokenType.RCURLY,
			CSSTokenType.COLON, CSSTokenType.SEMICOLON, CSSTokenType.COMMA, CSSTokenType.EQUAL };

	public CSSTokenScanner() {
		List<IRule> rules = new ArrayList<IRule>();
		rules.add(new MultiLineRule("/*", "*/", createToken(CSSTokenType.COMMENT), (char) 0, true));
		rules.add(new EndOfLineRule("//", createToken(CSSTokenType.COMMENT)));
		rules.add(new SingleLineRule("\"", "\"", createToken(CSSTokenType.DOUBLE_QUOTED_STRING), '\\', true));
		rules.add(new SingleLineRule("'", "'", createToken(CSSTokenType.SINGLE_QUOTED_STRING), '\\', true));
		rules.add(new SingleLineRule("(", ")", createToken(CSSTokenType.FUNCTION), '\\', true));
		IRule varWordsRule = createVarWordsRule();
		if (varWordsRule != null) {
			rules.add(varWordsRule);
		}
		WordRule atRule = new WordRule(new IdentifierWithPrefixDetector('@'), createToken(CSSTokenType.AT_RULE), true);
		atRule.addWord("@import", createToken(CSSTokenType.IMPORT));
		rules.add(atRule);
		rules.add(new WordRule(new IdentifierWithPrefixDetector('-') {

			@Override
			public boolean isWordStart(char c) {
				return super.isWordStart(c) || Character.isLetter(c) || c == '_';
			}
		}, createToken(CSSTokenType.IDENTIFIER)));
		rules.add(new WordRule(new IdentifierWithPrefixDetector('.') {

			@Override
			public boolean isWordStart(char c) {
				return Character.isDigit(c);
			}

			@Override
			public boolean isWordPart(char c) {
				return super.isWordPart(c) || c == '.' || c == '%';
			}
		}, createToken(CSSTokenType.NUMBER)));
		rules.add(new WhitespaceRule(Character::isWhitespace));
		rules.add(scanner -> {
			int c = scanner.read();
			if (c == ICharacterScanner.EOF) {
				scanner.unread();
				return Token.UNDEFINED;
			}
			int index = PUNCTUATION.indexOf(c);
			return createToken(index < 0 ? CSSTokenType.OTHER : PUNCTUATION_TYPES[index]);
		});
		setRules(rules.toArray(new IRule[rules.size()]));
	}

	/**
	 * @return the rule for the variables of a dialect, null for none; "$name" is an identifier
	 */
	protected IRule createVarWordsRule() {
		return new WordRule(new IdentifierWithPrefixDetector('$'), createToken(CSSTokenType.IDENTIFIER), true);
	}

	protected IToken createToken(CSSTokenType type) {
		return new Token(type);
	}
}
