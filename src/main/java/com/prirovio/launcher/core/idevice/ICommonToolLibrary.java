package com.prirovio.launcher.core.idevice;

import com.prirovio.launcher.core.iphone.jna.cf.CFString;
import com.prirovio.launcher.core.iphone.jna.cf.CFType;
import com.prirovio.launcher.core.iphone.jna.md.MDLibrary;
import com.sun.jna.Library;

/**
 * The IDE's native tool library (LauncherTools.LIBRARY_PATH): USB change notifications, and the
 * house arrest service that opens an app's container on an iOS device.
 */
public interface ICommonToolLibrary extends Library {

	public void addNotificationHandler(IAndroidDeviceListHandler handler);

	public void removeNotificationHandler();

	/**
	 * Returns the service connection handle, null on failure.
	 */
	public CFType DCAMDeviceStartHouseArrestServiceWin32(byte[] cfDir, byte[] cfPath, byte[] mdPath,
			MDLibrary.am_device.ByReference device, CFString bundleId,
			MDLibrary.afc_connection.ByReference connection, int unused);

	public CFType DCAMDeviceStartHouseArrestServiceMAC(byte[] cfDir, byte[] cfPath, byte[] mdPath,
			MDLibrary.am_device.ByReference device, CFString bundleId,
			MDLibrary.afc_connection.ByReference connection, int unused);
}
