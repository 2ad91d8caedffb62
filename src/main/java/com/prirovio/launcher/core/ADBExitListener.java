package com.prirovio.launcher.core;

import com.prirovio.launcher.core.android.AndroidLauncher;
import com.prirovio.launcher.core.listener.DeviceStartupListener;
import com.prirovio.launcher.tools.LauncherTools;

/**
 * Cleans up the device tools when the server exits.
 */
public class ADBExitListener {

	/**
	 * Stops the device scan and the adb server the launcher started, and the iOS remote debug
	 * proxy.
	 */
	public static void exit() {
		AndroidLauncher androidLauncher = DeviceStartupListener.getAndroidLauncher();
		if (androidLauncher != null) {
			androidLauncher.killADBServer(true);
		}
		LauncherTools.killRemoteDebug();
	}
}
