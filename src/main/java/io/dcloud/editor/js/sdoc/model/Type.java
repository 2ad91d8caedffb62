package io.dcloud.editor.js.sdoc.model;

/**
 * A type of a doc comment, named as written; T[] is named Array<T>.
 */
public class Type {

	private final String fName;

	public Type(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public String toSource() {
		return fName;
	}
}
