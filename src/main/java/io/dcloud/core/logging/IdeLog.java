package io.dcloud.core.logging;

/**
 * Writes errors and traces to the standard error stream.
 */
public class IdeLog {

	public static void logError(Object plugin, Throwable e) {
		e.printStackTrace();
	}

	public static void logError(Throwable e) {
		e.printStackTrace();
	}

	public static void logError(String message) {
		System.err.println(message);
	}

	public static void logTrace(Object plugin, String message) {
		System.err.println(message);
	}
}
