/*
 * Wraps a CoreFoundation string built from a Java string's UTF-8 bytes, tagged with the matching
 * CoreFoundation encoding.
 */
package com.prirovio.launcher.core.iphone.jna.cf;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * A CoreFoundation string.
 */
public class CFString extends CFType {

	private static final int kCFStringEncodingUTF8 = 0x08000100;

	public CFString() {
	}

	public CFString(Pointer p) {
		super(p);
	}

	public static CFString buildString(String s) {
		return new CFString(cf().CFStringCreateWithCString(null, Native.toByteArray(s, "UTF-8"), kCFStringEncodingUTF8));
	}
}
