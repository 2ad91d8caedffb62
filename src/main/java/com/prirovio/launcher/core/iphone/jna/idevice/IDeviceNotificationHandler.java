package com.prirovio.launcher.core.iphone.jna.idevice;

import com.prirovio.launcher.core.iphone.util.plist.PList;

/**
 * Told when an iOS device connects or goes away; deviceInfo holds DeviceName, UniqueDeviceID
 * and ProductVersion.
 */
public interface IDeviceNotificationHandler {

	public void onDeviceConnected(IDevice device, PList deviceInfo);

	public void onDeviceDisconnected(IDevice device, PList deviceInfo);
}
