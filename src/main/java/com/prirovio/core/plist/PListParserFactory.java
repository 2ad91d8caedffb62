package com.prirovio.core.plist;

import com.dd.plist.PropertyListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads property lists, XML or binary, into Java values: dict to Map, array to Object[], string
 * to String, integer to Integer or Long, real to Double, boolean to Boolean, date to Date, data to
 * byte[].
 */
public class PListParserFactory {

	/**
	 * The top-level dictionary of the file.
	 */
	public static Map<String, Object> parse(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return parse(in);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> parse(InputStream in) throws IOException {
		Object value;
		try {
			value = PropertyListParser.parse(in).toJavaObject();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Not a property list", e);
		}
		if (!(value instanceof Map)) {
			throw new IOException("The property list is not a dictionary");
		}
		return (Map<String, Object>) value;
	}
}
