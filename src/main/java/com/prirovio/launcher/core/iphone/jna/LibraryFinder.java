/*
 * Resolves, once in a static initializer, the paths of CoreFoundation and MobileDevice, which
 * CFType.cf() and LibraryInstance.getMDLibrary() then load.
 */
package com.prirovio.launcher.core.iphone.jna;

import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.launcher.core.iphone.jna.md.LibraryInstance;

import java.io.File;

/**
 * Where CoreFoundation and MobileDevice are: Apple's support folders on Windows, the system
 * frameworks on macOS. The paths stay null elsewhere.
 */
public class LibraryFinder {

	public static String CORE_LIBRARY_DIR;

	public static String CORE_LIBRARY_PATH;

	public static String MOBILE_DEVICE_LIBRARY_PATH;

	static {
		if (PlatformUtil.isWindows()) {
			String apple = System.getenv("CommonProgramFiles") + "\\Apple\\";
			CORE_LIBRARY_DIR = apple + "Apple Application Support";
			CORE_LIBRARY_PATH = CORE_LIBRARY_DIR + "\\CoreFoundation.dll";
			MOBILE_DEVICE_LIBRARY_PATH = apple + "Mobile Device Support\\MobileDevice.dll";
			// Falls back to iTunesMobileDevice.dll when MobileDevice.dll is absent; the fallback's
			// existence is not checked.
			if (!new File(MOBILE_DEVICE_LIBRARY_PATH).exists()) {
				MOBILE_DEVICE_LIBRARY_PATH = apple + "Mobile Device Support\\iTunesMobileDevice.dll";
			}
		} else if (PlatformUtil.isMac()) {
			CORE_LIBRARY_DIR = "/System/Library/Frameworks/CoreFoundation.framework";
			CORE_LIBRARY_PATH = CORE_LIBRARY_DIR + "/CoreFoundation";
			MOBILE_DEVICE_LIBRARY_PATH = "/System/Library/PrivateFrameworks/MobileDevice.framework/MobileDevice";
		}
	}

	/**
	 * Calling this triggers the MobileDevice load on first use, and it is true only once that load
	 * succeeded.
	 */
	public static boolean foundMobileLibrary() {
		return LibraryInstance.getMDLibrary() != null;
	}
}
