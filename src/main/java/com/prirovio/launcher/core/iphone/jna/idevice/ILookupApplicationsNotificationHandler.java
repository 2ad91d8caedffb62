package com.prirovio.launcher.core.iphone.jna.idevice;

import com.prirovio.launcher.core.iphone.util.plist.PList;

/**
 * Gets the apps installed on a device, keyed by bundle id.
 */
public interface ILookupApplicationsNotificationHandler {

	public void LookupApplicationsNotificationHandler(IDevice device, PList applications);
}
