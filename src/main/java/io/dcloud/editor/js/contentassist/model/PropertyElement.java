/*
 * One member of a type. Its value types are ReturnTypeElements that either name a type or carry an
 * inline TypeElement, and getTypeNames turns them into distinct names that addType(String) and
 * equals both rely on. Equality needs the same class, name, owning type and type names. hashCode
 * uses only name and owning type, so members that are equal always hash alike. The copy
 * constructor gives new lists that share their entries, and subclasses such as FunctionElement and
 * the alias elements build on it.
 */
package io.dcloud.editor.js.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a type: its value types, where it is defined and the platforms that have it.
 */
public class PropertyElement {

	private String name;
	private String description;
	private String owningType;
	private String source;
	private boolean internal;
	private boolean deprecated;
	private boolean classProperty;
	private boolean allUserAgents;
	/**
	 * Each entry names a type or holds an inline TypeElement; getTypeNames gives the flat view of
	 * them.
	 */
	private ArrayList<ReturnTypeElement> types = new ArrayList<ReturnTypeElement>();
	private ArrayList<UserAgentElement> userAgents = new ArrayList<UserAgentElement>();
	private ArrayList<String> examples = new ArrayList<String>();
	private ArrayList<ValueElement> values = new ArrayList<ValueElement>();

	public PropertyElement() {
	}

	/**
	 * A copy whose lists are new lists holding the same entries.
	 */
	public PropertyElement(PropertyElement other) {
		name = other.name;
		description = other.description;
		owningType = other.owningType;
		source = other.source;
		internal = other.internal;
		deprecated = other.deprecated;
		classProperty = other.classProperty;
		allUserAgents = other.allUserAgents;
		types.addAll(other.types);
		userAgents.addAll(other.userAgents);
		examples.addAll(other.examples);
		values.addAll(other.values);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the name as proposals show it
	 */
	public String getDisplayName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getOwningType() {
		return owningType;
	}

	public void setOwningType(String owningType) {
		this.owningType = owningType;
	}

	/**
	 * @return the project-relative file that defines the member
	 */
	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setIsInternal(boolean internal) {
		this.internal = internal;
	}

	public void setIsDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public void setIsClassProperty(boolean classProperty) {
		this.classProperty = classProperty;
	}

	public void setHasAllUserAgents() {
		allUserAgents = true;
	}

	public List<ReturnTypeElement> getTypes() {
		return types;
	}

	/**
	 * The names of the value types; an inline type gives its own name.
	 */
	public List<String> getTypeNames() {
		// A named type wins over an inline type, entries with neither are skipped, and repeats
		// appear once, for example [String, inline Foo, String] gives [String, Foo].
		List<String> result = new ArrayList<String>();
		for (ReturnTypeElement type : types) {
			String typeName = type.getType() != null ? type.getType()
					: type.getTypeElement() != null ? type.getTypeElement().getName() : null;
			if (typeName != null && !result.contains(typeName)) {
				result.add(typeName);
			}
		}
		return result;
	}

	public void addType(String type) {
		// The check runs against all names, inline ones included, so adding "Foo" when an inline
		// type Foo is present changes nothing.
		if (type != null && !getTypeNames().contains(type)) {
			ReturnTypeElement returnType = new ReturnTypeElement();
			returnType.setType(type);
			types.add(returnType);
		}
	}

	/**
	 * Unlike the String overload, this one appends without a duplicate check.
	 */
	public void addType(ReturnTypeElement type) {
		types.add(type);
	}

	public List<UserAgentElement> getUserAgents() {
		return userAgents;
	}

	/**
	 * @return the platforms of the user agents
	 */
	public List<String> getUserAgentNames() {
		List<String> names = new ArrayList<String>();
		for (UserAgentElement userAgent : userAgents) {
			// The "url" help-link entry counts as a platform too, so a member read with a url
			// attribute reports ["url"].
			names.add(userAgent.getPlatform());
		}
		return names;
	}

	public void addUserAgent(UserAgentElement userAgent) {
		userAgents.add(userAgent);
	}

	public List<String> getExamples() {
		return examples;
	}

	public List<ValueElement> getValues() {
		return values;
	}

	/**
	 * Members are equal by name, owning type and value type names.
	 */
	@Override
	public boolean equals(Object obj) {
		// Requires the exact class, so a PropertyElement never equals a FunctionElement of the
		// same name.
		if (!(obj instanceof PropertyElement) || obj.getClass() != getClass()) {
			return false;
		}
		PropertyElement other = (PropertyElement) obj;
		// String.valueOf turns null into "null", so two members with null names or owners compare
		// equal in that field.
		return String.valueOf(name).equals(String.valueOf(other.name))
				&& String.valueOf(owningType).equals(String.valueOf(other.owningType)) && getTypeNames().equals(other.getTypeNames());
	}

	@Override
	public int hashCode() {
		// Leaves out the types, which keeps it consistent with equals: equal members always share
		// name and owner.
		return String.valueOf(name).hashCode() * 31 + String.valueOf(owningType).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
