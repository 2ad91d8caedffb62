package com.prirovio.launcher.core.iphone.util.plist;

import java.util.Map;
import java.util.Set;

/**
 * A property list dictionary.
 */
public class DictionaryElement extends PElement {

	public DictionaryElement(Map<String, Object> value) {
		super(value);
	}

	/**
	 * Null when the key is absent.
	 */
	public PElement get(String key) {
		Object v = ((Map<?, ?>) value).get(key);
		return v == null ? null : new PElement(v);
	}

	@SuppressWarnings("unchecked")
	public Set<String> keySet() {
		return ((Map<String, Object>) value).keySet();
	}
}
