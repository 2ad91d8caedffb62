/*
 * Base for the CoreFoundation wrappers: a JNA pointer type plus one lazily loaded CoreFoundation
 * binding that CFString and CFDictionary call through cf().
 */
package com.prirovio.launcher.core.iphone.jna.cf;

import com.prirovio.launcher.core.iphone.jna.LibraryFinder;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.PointerType;

/**
 * A CoreFoundation object reference.
 */
public class CFType extends PointerType {

	/** The CoreFoundation functions the cf types use. */
	public interface CoreFoundation extends Library {

		Pointer CFStringCreateWithCString(Pointer allocator, byte[] cString, int encoding);

		Pointer CFDictionaryCreate(Pointer allocator, Pointer[] keys, Pointer[] values, NativeLong count,
				Pointer keyCallBacks, Pointer valueCallBacks);

		Pointer CFPropertyListCreateXMLData(Pointer allocator, Pointer propertyList);

		NativeLong CFDataGetLength(Pointer data);

		Pointer CFDataGetBytePtr(Pointer data);

		/**
		 * Objects created through the Create calls are released by their owner, as toPlist does
		 * with its XML data.
		 */
		void CFRelease(Pointer object);
	}

	private static CoreFoundation cf;

	public CFType() {
	}

	public CFType(Pointer p) {
		super(p);
	}

	/**
	 * Synchronized, so concurrent first calls load the library only once; a failed load throws,
	 * and LibraryInstance catches it.
	 */
	public static synchronized CoreFoundation cf() {
		if (cf == null) {
			cf = Native.load(LibraryFinder.CORE_LIBRARY_PATH, CoreFoundation.class);
		}
		return cf;
	}
}
