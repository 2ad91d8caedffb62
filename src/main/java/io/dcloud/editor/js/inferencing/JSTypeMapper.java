package io.dcloud.editor.js.inferencing;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the type names written in doc comments to the names of the metadata, such as string to
 * String.
 */
public class JSTypeMapper {

	private static final JSTypeMapper INSTANCE = new JSTypeMapper();
	private final Map<String, String> fTypes = new HashMap<String, String>();

	private JSTypeMapper() {
		for (String type : new String[] { "String", "Number", "Boolean", "Object", "Array", "Function", "RegExp", "Date" }) {
			fTypes.put(type.toLowerCase(), type);
		}
		fTypes.put("bool", "Boolean");
		fTypes.put("int", "Number");
		fTypes.put("*", "Object");
		fTypes.put("any", "Object");
	}

	public static JSTypeMapper getInstance() {
		return INSTANCE;
	}

	/**
	 * @return the mapped name, or the name itself when it has none
	 */
	public String getMappedType(String type) {
		String mapped = type == null ? null : fTypes.get(type);
		return mapped != null ? mapped : type;
	}
}
