package com.prirovio.launcher.core.iphone.jna.idevice.win;

import com.prirovio.launcher.core.iphone.jna.cf.CFDictionary;
import com.prirovio.launcher.core.iphone.jna.cf.CFString;
import com.prirovio.launcher.core.iphone.jna.cf.CFType;
import com.prirovio.launcher.core.iphone.jna.idevice.IDevice;
import com.prirovio.launcher.core.iphone.jna.md.LibraryInstance;
import com.prirovio.launcher.core.iphone.jna.md.MDLibrary;
import com.prirovio.launcher.core.iphone.util.plist.PList;

/**
 * A device reported by MobileDevice.
 */
public class WinDevice implements IDevice {

	private static final String[] INFO_KEYS = { "DeviceName", "UniqueDeviceID", "ProductVersion" };

	private final MDLibrary.am_device.ByReference dev;

	public WinDevice(MDLibrary.am_device.ByReference dev) {
		this.dev = dev;
	}

	public MDLibrary.am_device.ByReference getDev() {
		return dev;
	}

	/**
	 * Name, id and iOS version of the device, which needs an open session. Values the device does
	 * not give are left out.
	 */
	public PList getDeviceInfo() {
		CFString[] keys = new CFString[INFO_KEYS.length];
		CFType[] values = new CFType[INFO_KEYS.length];
		int n = 0;
		for (String name : INFO_KEYS) {
			CFString key = CFString.buildString(name);
			CFType value = LibraryInstance.getMDLibrary().AMDeviceCopyValue(dev, null, key);
			if (value != null) {
				keys[n] = key;
				values[n++] = value;
			}
		}
		return CFDictionary.createCFDictionary(keys, values, n).toPlist();
	}
}
