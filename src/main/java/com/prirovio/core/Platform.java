package com.prirovio.core;

/**
 * Mobile platform of a device or simulator.
 */
public enum Platform {
	ANDROID, IPHONE, IPAD, IOS_SIMULATOR, WINDOWPHONE
}
