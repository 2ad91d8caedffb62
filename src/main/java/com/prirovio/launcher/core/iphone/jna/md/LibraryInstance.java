package com.prirovio.launcher.core.iphone.jna.md;

import com.prirovio.launcher.core.idevice.CommonToolLibraryRegistry;
import com.prirovio.launcher.core.idevice.ICommonToolLibrary;
import com.prirovio.launcher.core.iphone.jna.LibraryFinder;
import com.prirovio.launcher.core.iphone.jna.cf.CFType;
import com.sun.jna.Native;

/**
 * Loads the native libraries the iOS launchers use.
 */
public class LibraryInstance {

	private static MDLibrary library;

	/**
	 * MobileDevice, loaded after the CoreFoundation it depends on; null when it is not on this
	 * system.
	 */
	public static synchronized MDLibrary getMDLibrary() {
		if (library == null && LibraryFinder.MOBILE_DEVICE_LIBRARY_PATH != null) {
			try {
				CFType.cf();
				library = Native.load(LibraryFinder.MOBILE_DEVICE_LIBRARY_PATH, MDLibrary.class);
			} catch (Throwable e) {
				System.err.println(e.getMessage());
			}
		}
		return library;
	}

	public static ICommonToolLibrary getCTLibrary() {
		return CommonToolLibraryRegistry.getDeviceLibrary();
	}
}
