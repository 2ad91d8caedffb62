/*
 * String checks and helpers that accept null, treating it as empty or as no items.
 */
package io.dcloud.core.util;

import java.util.Collection;

/**
 * Null-safe string helpers.
 */
public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	public static boolean isBlank(String str) {
		// trim strips characters up to the space character, so " \t" counts as blank.
		return str == null || str.trim().length() == 0;
	}

	public static boolean isNotBlank(String str) {
		return !isBlank(str);
	}

	/**
	 * Joins the elements' toString values with the delimiter; null gives "".
	 */
	public static String join(String delim, Collection<?> items) {
		StringBuilder sb = new StringBuilder();
		if (items != null) {
			// For example, join(",", [a, b]) gives "a,b"; a null element appends "null".
			for (Object item : items) {
				if (sb.length() > 0) {
					sb.append(delim);
				}
				sb.append(item);
			}
		}
		return sb.toString();
	}

	public static int characterInstanceCount(String source, char c) {
		int count = 0;
		// A null source counts 0.
		if (source != null) {
			for (int i = 0; i < source.length(); i++) {
				if (source.charAt(i) == c) {
					count++;
				}
			}
		}
		return count;
	}
}
