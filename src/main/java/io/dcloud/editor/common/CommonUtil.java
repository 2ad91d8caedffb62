package io.dcloud.editor.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.Token;

public class CommonUtil {

	private static final Map<String, IToken> TOKENS = new ConcurrentHashMap<String, IToken>();

	/**
	 * @return the token whose data is the given partition type
	 */
	public static IToken getToken(String data) {
		return TOKENS.computeIfAbsent(data, Token::new);
	}
}
