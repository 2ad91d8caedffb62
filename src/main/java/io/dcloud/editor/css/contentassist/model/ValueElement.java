package io.dcloud.editor.css.contentassist.model;

/**
 * A value of a property, or a function with its signature as name; held as an HTML value is.
 */
public class ValueElement extends io.dcloud.editor.html.contentassist.model.ValueElement {
}
