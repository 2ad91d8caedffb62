package io.dcloud.editor.html.contentassist.model;

/**
 * A specification that defines an element, attribute or event, such as "HTML5".
 */
public class SpecificationElement {

	private String name;

	public String getName() {
		return name;
	}
}
