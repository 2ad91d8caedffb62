package com.prirovio.launcher.core.iphone.jna.idevice;

/**
 * Follows an upload or installation.
 */
public interface IScheduleHandler {

	/** Gets a progress text. */
	public void scheduleHandlerHandler(String message);

	/** True when the base is being reinstalled after an old one was removed. */
	public boolean isDelete();
}
