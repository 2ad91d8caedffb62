package com.prirovio.launcher.core.idevice;

import com.prirovio.core.utils.StringUtil;
import com.prirovio.launcher.tools.LauncherTools;
import com.sun.jna.Native;

import java.io.File;

/**
 * Loads the native tool library once.
 */
public class CommonToolLibraryRegistry {

	private static ICommonToolLibrary library;

	/**
	 * Null when the library is missing or cannot be loaded on this system.
	 */
	public static synchronized ICommonToolLibrary getDeviceLibrary() {
		if (library == null && StringUtil.isNotBlank(LauncherTools.LIBRARY_PATH)
				&& new File(LauncherTools.LIBRARY_PATH).exists()) {
			try {
				library = Native.load(LauncherTools.LIBRARY_PATH, ICommonToolLibrary.class);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		return library;
	}
}
