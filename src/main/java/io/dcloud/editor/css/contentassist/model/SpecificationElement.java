package io.dcloud.editor.css.contentassist.model;

/**
 * A specification that defines a property, such as "CSS2".
 */
public class SpecificationElement {

	private String name;

	public String getName() {
		return name;
	}
}
