package io.dcloud.editor.css.contentassist;

/**
 * Where in a style sheet the offset of a completion lies.
 */
public enum LocationType {
	ERROR, UNKNOWN, OUTSIDE_RULE, INSIDE_RULE, INSIDE_PROPERTY, INSIDE_VALUE, IN_IMPORT_RULE, OUTSIDE_ATTRIBUTE,
	OUTSIDE_ATTRIBUTE_VALUE
}
