package com.prirovio.launcher.core.iphone.jna.idevice;

import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.launcher.core.iphone.jna.idevice.win.WinDeviceLibrary;

/**
 * The device library shared by the iOS launchers.
 */
public class DeviceLibraryRegistry {

	private static IDeviceLibrary library;

	/**
	 * The MobileDevice library on Windows and macOS; null on other systems.
	 */
	public static synchronized IDeviceLibrary getDeviceLibrary() {
		if (library == null && (PlatformUtil.isWindows() || PlatformUtil.isMac())) {
			library = new WinDeviceLibrary();
		}
		return library;
	}
}
