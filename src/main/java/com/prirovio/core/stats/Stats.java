package com.prirovio.core.stats;

/**
 * Records exceptions that the caller does not report otherwise.
 */
public class Stats {

	public static void addExceptionInfo(Throwable e) {
		e.printStackTrace();
	}
}
