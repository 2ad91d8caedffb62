package io.dcloud.editor.js.inferencing;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The types that constructor functions make: a function's name, or the dotted name it is assigned
 * to, with the "this" symbol of its body holding the members it assigns.
 */
public class JSTypeCollection {

	private final Map<String, JSPropertyCollection> fTypes = new LinkedHashMap<String, JSPropertyCollection>();

	public Collection<String> getTypeNames() {
		return fTypes.keySet();
	}

	public JSPropertyCollection getPropertyCollection(String typeName) {
		return fTypes.get(typeName);
	}

	void addType(String typeName, JSPropertyCollection members) {
		fTypes.put(typeName, members);
	}
}
