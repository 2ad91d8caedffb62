package com.prirovio.launcher.core;

/**
 * Told the outcome of each device scan.
 */
public interface IJobRunnable {

	/** At least one device is listed. */
	public void hasDevices();

	/** The scan found no device. */
	public void isRunnabled();
}
