/*
 * Holds the native connection reference passed between the IDeviceLibrary service and file calls;
 * it stays null until the setter fills it.
 */
package com.prirovio.launcher.core.iphone.jna.idevice.win;

import com.prirovio.launcher.core.iphone.jna.md.MDLibrary;

/**
 * A service or AFC connection to a device.
 */
public class AFCConnection {

	private MDLibrary.afc_connection.ByReference afc_connection;

	public MDLibrary.afc_connection.ByReference getAfc_connection() {
		return afc_connection;
	}

	public void setAfc_connection(MDLibrary.afc_connection.ByReference afc_connection) {
		this.afc_connection = afc_connection;
	}
}
