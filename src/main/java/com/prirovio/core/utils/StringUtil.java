/*
 * Adds small null-tolerant helpers and format checks to the inherited string utilities; join turns
 * an array into a list and hands it to the inherited join.
 */
package com.prirovio.core.utils;

/**
 * String helpers; the null-safe tests come from the editor's StringUtil.
 */
public class StringUtil extends io.dcloud.core.util.StringUtil {

	public static String join(String delim, String[] items) {
		return join(delim, items == null ? null : java.util.Arrays.asList(items));
	}

	public static String avoidNull(String str) {
		return str == null ? "" : str;
	}

	public static String trimToEmpty(String str) {
		return str == null ? "" : str.trim();
	}

	/**
	 * Accepts exactly what Integer.parseInt accepts: "-42" passes, while null, "3.5" and
	 * "2147483648" (beyond int range) fail.
	 */
	public static boolean isInt(String str) {
		try {
			Integer.parseInt(str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Case-sensitive, so "True" fails.
	 */
	public static boolean isBoolean(String str) {
		return "true".equals(str) || "false".equals(str);
	}

	/**
	 * A vendor-prefixed name such as "-webkit-box".
	 */
	public static boolean isSpecPrefixProperty(String label) {
		return label != null && label.matches("-(webkit|moz|ms|o)-.*");
	}
}
