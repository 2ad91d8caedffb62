/*
 * Wraps a raw parsed value: getType picks its kind from the runtime class, and the as* methods
 * cast that value without checking it, so calling the wrong accessor throws ClassCastException.
 */
package com.prirovio.launcher.core.iphone.util.plist;

import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A property list value, over the Java value PListParserFactory reads.
 */
public class PElement {

	protected final Object value;

	public PElement(Object value) {
		this.value = value;
	}

	public PElementType getType() {
		if (value instanceof Map) {
			return PElementType.DICTIONARY;
		} else if (value instanceof Object[]) {
			return PElementType.ARRAY;
		} else if (value instanceof Long || value instanceof Integer) {
			return PElementType.INTEGER;
		} else if (value instanceof Double) {
			return PElementType.REAL;
		} else if (value instanceof Boolean) {
			return PElementType.BOOLEAN;
		} else if (value instanceof Date) {
			return PElementType.DATE;
		} else if (value instanceof byte[]) {
			return PElementType.DATA;
		}
		// Any unmatched class, null included, reports STRING.
		return PElementType.STRING;
	}

	public String asString() {
		return (String) value;
	}

	public long asLong() {
		// Casting to Number accepts Integer, Long or Double, e.g. Integer 5 gives 5L and Double
		// 2.7 gives 2L.
		return ((Number) value).longValue();
	}

	public boolean asBoolean() {
		// Unboxing throws NullPointerException when the value is null.
		return (Boolean) value;
	}

	/** ISO 8601 text. */
	public String asDate() {
		return ((Date) value).toInstant().toString();
	}

	/** Base64 text. */
	public String asData() {
		return Base64.getEncoder().encodeToString((byte[]) value);
	}

	@SuppressWarnings("unchecked")
	public Map<String, PElement> asDict() {
		// LinkedHashMap keeps the source map's iteration order, and each value is wrapped afresh
		// on every call.
		Map<String, PElement> map = new LinkedHashMap<String, PElement>();
		for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
			map.put(entry.getKey(), new PElement(entry.getValue()));
		}
		return map;
	}
}
