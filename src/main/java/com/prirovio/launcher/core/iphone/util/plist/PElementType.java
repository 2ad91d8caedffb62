package com.prirovio.launcher.core.iphone.util.plist;

/**
 * Kinds of property list values.
 */
public enum PElementType {
	STRING, INTEGER, REAL, BOOLEAN, DATE, DATA, ARRAY, DICTIONARY
}
