package io.dcloud.build.util;

/**
 * Lets a content assist request give up when its thread is interrupted.
 */
public class AssistHelper {

	public static void checkState() {
		if (Thread.currentThread().isInterrupted()) {
			throw new TimeoutException("content assist stopped");
		}
	}
}
