/*
 * A parameter of a function. The type list drops nulls and repeats, and usage stays null unless
 * set; JSMetadataReader sets it to "required" when no usage is given.
 */
package io.dcloud.editor.js.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a function: its name, types and usage such as "required" or "optional".
 */
public class ParameterElement {

	private String name;
	private String description;
	private String usage;
	private ArrayList<String> types = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUsage() {
		return usage;
	}

	public void setUsage(String usage) {
		this.usage = usage;
	}

	public List<String> getTypes() {
		return types;
	}

	/**
	 * addType("Number") twice keeps one entry, in the order of first addition.
	 */
	public void addType(String type) {
		if (type != null && !types.contains(type)) {
			types.add(type);
		}
	}
}
