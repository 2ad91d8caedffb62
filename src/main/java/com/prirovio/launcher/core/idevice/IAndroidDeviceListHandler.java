package com.prirovio.launcher.core.idevice;

import com.sun.jna.Callback;

/**
 * Called by the native library when the USB devices change.
 */
public interface IAndroidDeviceListHandler extends Callback {

	public void invoke(boolean changed);
}
