package io.dcloud.build.util;

import io.dcloud.core.build.BuildTerminateException;

/**
 * Keeps background builds from taking the processor for long: a loop that calls sleepLoop rests a
 * moment once per time gap, and ends with a BuildTerminateException when its thread is
 * interrupted.
 */
public class BuildHelper {

	private static final long TIME_GAP = 100;
	private static final ThreadLocal<long[]> fLastRest = ThreadLocal.withInitial(() -> new long[] { System.currentTimeMillis() });

	public static void resetTimeGap() {
		fLastRest.get()[0] = System.currentTimeMillis();
	}

	/**
	 * @param key
	 *            the loop, for the log of a stopped build
	 * @param i
	 *            the loop's count so far
	 */
	public static void sleepLoop(String key, int i) {
		long[] lastRest = fLastRest.get();
		if (System.currentTimeMillis() - lastRest[0] > TIME_GAP) {
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				System.err.println("build stopped in " + key + " after " + i);
				throw new BuildTerminateException();
			}
			lastRest[0] = System.currentTimeMillis();
		}
	}
}
