package io.dcloud.editor.css.internal.text.rules;

import org.eclipse.jface.text.rules.IWordDetector;

/**
 * Words that start with the prefix character and go on with letters, digits, "-" and "_".
 */
public class IdentifierWithPrefixDetector implements IWordDetector {

	private final char fPrefix;

	public IdentifierWithPrefixDetector(char prefix) {
		fPrefix = prefix;
	}

	@Override
	public boolean isWordStart(char c) {
		return c == fPrefix;
	}

	@Override
	public boolean isWordPart(char c) {
		return Character.isLetterOrDigit(c) || c == '-' || c == '_';
	}
}
