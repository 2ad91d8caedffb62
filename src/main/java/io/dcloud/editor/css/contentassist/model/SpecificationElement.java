package io.dcloud.editor.css.contentassist.model;

/**
 * A specification that defines a property, such as "CSS2"; held as an HTML specification is.
 */
public class SpecificationElement extends io.dcloud.editor.html.contentassist.model.SpecificationElement {
}
