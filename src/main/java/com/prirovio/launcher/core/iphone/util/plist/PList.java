package com.prirovio.launcher.core.iphone.util.plist;

import java.util.Map;

/**
 * A property list whose top level is a dictionary.
 */
public class PList {

	private final DictionaryElement value;

	public PList(Map<String, Object> dictionary) {
		this.value = new DictionaryElement(dictionary);
	}

	public DictionaryElement getValue() {
		return value;
	}
}
