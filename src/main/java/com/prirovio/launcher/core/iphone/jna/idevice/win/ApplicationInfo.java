package com.prirovio.launcher.core.iphone.jna.idevice.win;

import com.prirovio.launcher.core.iphone.jna.cf.CFDictionary;
import com.prirovio.launcher.core.iphone.jna.md.MDLibrary;
import com.prirovio.launcher.core.iphone.util.plist.PList;

/**
 * The apps that AMDeviceLookupApplications found on a device, keyed by bundle id.
 */
public class ApplicationInfo {

	private final CFDictionary applications;

	public ApplicationInfo(MDLibrary.am_device device, CFDictionary applications) {
		this.applications = applications;
	}

	public PList getApplicationInfo() {
		return applications.toPlist();
	}
}
