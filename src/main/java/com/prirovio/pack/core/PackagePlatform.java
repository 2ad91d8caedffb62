package com.prirovio.pack.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The builds a package is made for.
 */
public enum PackagePlatform {
	/** iOS signed with the request's certificate and profile. */
	IOS_APPSTORE,
	/** iOS without certificate settings. */
	IOS_PB,
	/** Android signed with the request's keystore. */
	ANDROID_GOOGLEPLAY,
	/** Android signed with the test certificate. */
	ANDROID_TEST;

	/**
	 * The constants named by the request; an unknown name throws.
	 */
	public static List<PackagePlatform> toEnums(String[] names) {
		List<PackagePlatform> platforms = new ArrayList<PackagePlatform>();
		if (names != null) {
			for (String name : names) {
				platforms.add(valueOf(name));
			}
		}
		return platforms;
	}

	public static boolean containsAndroid(List<PackagePlatform> platforms) {
		return platforms.contains(ANDROID_GOOGLEPLAY) || platforms.contains(ANDROID_TEST);
	}
}
