package io.dcloud.core.util;

import com.prirovio.language.LanguageServer;

/**
 * Measures the time a task takes and prints it in debug mode.
 */
public class TimeLogUtils {

	private long fStart = System.currentTimeMillis();

	public static TimeLogUtils getTimeLog() {
		return new TimeLogUtils();
	}

	public void logTaskCostTime(String task, boolean reset) {
		long now = System.currentTimeMillis();
		if (LanguageServer.DEBUG) {
			System.out.println(task + " cost " + (now - fStart) + "ms");
		}
		if (reset) {
			fStart = now;
		}
	}
}
