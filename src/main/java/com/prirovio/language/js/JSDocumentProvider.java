/*
 * A FastPartitioner is connected whose rule-based scanner turns strings, template literals and
 * three kinds of comments into typed partitions. Code outside them keeps the default type.
 */
package com.prirovio.language.js;

import com.prirovio.language.IDocumentProvider;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;

/**
 * Partitions JavaScript: doc comments "__js_sdoc_comment", other block comments
 * "__js_multiline_comment", line comments "__js_singleline_comment" and string literals
 * "__js_string", so that comment marks inside strings count for nothing.
 */
public class JSDocumentProvider implements IDocumentProvider {

	private static final String[] TYPES = { "__js_sdoc_comment", "__js_multiline_comment", "__js_singleline_comment",
			"__js_string" };

	@Override
	public void connect(IDocument document) {
		// The three string rules share this one token, so double-quoted, single-quoted and
		// backtick literals all get the same type.
		IToken string = new Token(TYPES[3]);
		RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
		scanner.setPredicateRules(new IPredicateRule[] { new SingleLineRule("\"", "\"", string, '\\', true),
				new SingleLineRule("'", "'", string, '\\', true), new MultiLineRule("`", "`", string, '\\', true),
				new EndOfLineRule("//", new Token(TYPES[2])), new MultiLineRule("/**", "*/", new Token(TYPES[0]), (char) 0, true),
				new MultiLineRule("/*", "*/", new Token(TYPES[1]), (char) 0, true) });
		IDocumentPartitioner partitioner = new FastPartitioner(scanner, TYPES);
		partitioner.connect(document);
		document.setDocumentPartitioner(partitioner);
	}
}
