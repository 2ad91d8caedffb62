package io.dcloud.editor.css.contentassist.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A property, described as an element is, with its type, its values and the names of its
 * sub-properties, as "border-style" of "border".
 */
public class PropertyElement extends ElementElement {

	private String type;
	private List<SpecificationElement> specifications = new ArrayList<SpecificationElement>();
	private List<String> subs = new ArrayList<String>();
	private List<ValueElement> values = new ArrayList<ValueElement>();

	public String getType() {
		return type;
	}

	public List<SpecificationElement> getSpecifications() {
		return specifications;
	}

	public Collection<String> getSubs() {
		return subs;
	}

	public List<ValueElement> getValues() {
		return values;
	}
}
