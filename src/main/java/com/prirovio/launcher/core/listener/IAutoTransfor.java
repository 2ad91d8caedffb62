package com.prirovio.launcher.core.listener;

/**
 * Injects a script into the launch page and collects the files it produces on the device.
 */
public interface IAutoTransfor {

	/** Project path of the script put before the launch page. */
	public String getSpecJsFileName();

	/** Log line that tells the script has finished. */
	public String getCompletedLog();

	public void completed();

	/** Local directory the produced files are pulled to. */
	public String getFileDir();
}
