/*
 * Proposes the same fixed list of words at every location it serves, in the order of KEYWORDS,
 * without reading the location or the offset.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import java.util.Collection;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes the JavaScript keywords.
 */
public class AddKeywordStrategy extends CommonStrategy {

	/**
	 * Also holds literals such as true, null and undefined, which are offered as keywords too.
	 */
	private static final String[] KEYWORDS = { "async", "await", "break", "case", "catch", "class", "const", "continue",
			"debugger", "default", "delete", "do", "else", "export", "extends", "false", "finally", "for", "function", "if",
			"import", "in", "instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw", "true", "try",
			"typeof", "undefined", "var", "void", "while", "with", "yield" };

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
		for (String keyword : KEYWORDS) {
			// Each word builds its own description, for example "The 'if' keyword".
			result.add(createCompletion(keyword, "The '" + keyword + "' keyword", "keyword", Completion.Type.KEYWORD, -1));
		}
	}
}
