/*
 * Wraps a CoreFoundation dictionary pointer: builds one from parallel key and value arrays through
 * CFDictionaryCreate, and reads one back as a PList by serializing it to XML plist data and
 * parsing that.
 */
package com.prirovio.launcher.core.iphone.jna.cf;

import com.prirovio.core.plist.PListParserFactory;
import com.prirovio.launcher.core.iphone.jna.LibraryFinder;
import com.prirovio.launcher.core.iphone.util.plist.PList;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * A CoreFoundation dictionary.
 */
public class CFDictionary extends CFType {

	public CFDictionary() {
	}

	public CFDictionary(Pointer p) {
		super(p);
	}

	/**
	 * A dictionary of the first n keys and values, which it retains.
	 */
	public static CFDictionary createCFDictionary(CFString[] keys, CFType[] values, int n) {
		// Entries at index n and beyond are ignored, so callers may pass arrays with trailing
		// nulls.
		Pointer[] k = new Pointer[n];
		Pointer[] v = new Pointer[n];
		for (int i = 0; i < n; i++) {
			k[i] = keys[i].getPointer();
			v[i] = values[i].getPointer();
		}
		// The type callbacks are global variables of the CoreFoundation library, looked up by
		// name.
		NativeLibrary lib = NativeLibrary.getInstance(LibraryFinder.CORE_LIBRARY_PATH);
		return new CFDictionary(cf().CFDictionaryCreate(null, k, v, new NativeLong(n),
				lib.getGlobalVariableAddress("kCFTypeDictionaryKeyCallBacks"),
				lib.getGlobalVariableAddress("kCFTypeDictionaryValueCallBacks")));
	}

	/**
	 * The dictionary read back from its XML property list form.
	 */
	public PList toPlist() {
		// This XML data is created here and owned here, so the finally block releases it.
		Pointer data = cf().CFPropertyListCreateXMLData(null, getPointer());
		try {
			// The bytes are copied into a Java array before the release frees the native buffer.
			byte[] xml = cf().CFDataGetBytePtr(data).getByteArray(0, cf().CFDataGetLength(data).intValue());
			return new PList(PListParserFactory.parse(new ByteArrayInputStream(xml)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		} finally {
			cf().CFRelease(data);
		}
	}
}
