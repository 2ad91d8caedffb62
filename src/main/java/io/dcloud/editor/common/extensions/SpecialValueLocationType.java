package io.dcloud.editor.common.extensions;

/**
 * Where a special value list is asked for: in an attribute value of the markup, or in a string of
 * the page's JavaScript.
 */
public enum SpecialValueLocationType {
	IN_HTML, IN_JS_HTML
}
