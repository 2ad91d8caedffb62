package io.dcloud.editor.js.sdoc.model;

import java.util.List;

/**
 * "@param {Type} name text" or "@property {Type} name text"; [name] makes it optional and ...name
 * repeated.
 */
public class ParamTag extends Tag {

	private final String fName;
	private final Usage fUsage;

	public ParamTag(TagType type, List<Type> types, String name, Usage usage, String text) {
		super(type, types, text);
		fName = name;
		fUsage = usage;
	}

	public String getName() {
		return fName;
	}

	public Usage getUsage() {
		return fUsage;
	}
}
