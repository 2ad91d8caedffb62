package com.prirovio.launcher.core.iphone.jna.idevice;

/**
 * An iOS device as the device library knows it.
 */
public interface IDevice {
}
