package io.dcloud.editor.js.sdoc.model;

import java.util.List;

/**
 * A tag of a doc comment, such as "@return {String} the name".
 */
public class Tag {

	private final TagType fType;
	private final List<Type> fTypes;
	private final String fText;

	public Tag(TagType type, List<Type> types, String text) {
		fType = type;
		fTypes = types;
		fText = text;
	}

	public TagType getType() {
		return fType;
	}

	/**
	 * @return the types given in braces, empty if none
	 */
	public List<Type> getTypes() {
		return fTypes;
	}

	/**
	 * @return the text after the types and, for a named tag, after the name
	 */
	public String getText() {
		return fText;
	}
}
