/*
 * Tests the host OS from os.name, lower-cased once at class load; with no property every test
 * returns false.
 */
package com.prirovio.core.utils;

public class PlatformUtil {

	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isWindowsXP() {
		return OS_NAME.equals("windows xp");
	}
}
