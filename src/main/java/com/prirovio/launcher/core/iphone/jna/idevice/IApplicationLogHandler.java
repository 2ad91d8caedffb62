package com.prirovio.launcher.core.iphone.jna.idevice;

/**
 * Gets the log of the app on the device.
 */
public interface IApplicationLogHandler {

	/** The log file content read from the device. */
	public void readBytes(byte[] logBytes);

	public void readLine(String log);
}
