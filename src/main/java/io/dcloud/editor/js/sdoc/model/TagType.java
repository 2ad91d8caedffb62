package io.dcloud.editor.js.sdoc.model;

public enum TagType {
	PARAM, RETURN, TYPE, EXTENDS, ALIAS, CONSTRUCTOR, EXAMPLE, PROPERTY, EVENT, UNKNOWN;

	/**
	 * @return the type of the tag name written after "@", UNKNOWN for others
	 */
	public static TagType get(String name) {
		String key = name.toUpperCase();
		for (TagType type : values()) {
			if (key.equals(type.name()) || key.equals(type.name() + "S")) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
