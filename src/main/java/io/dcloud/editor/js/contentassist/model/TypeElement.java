/*
 * A JavaScript type. addProperty attaches members in order and fills in the owner of any member
 * that has none, and addParentType records parent names while dropping null, the type's own name
 * and repeats. Equality compares class, name and the member list in order, while hashCode uses the
 * name alone. getConstructors and getProperty search the member list linearly.
 */
package io.dcloud.editor.js.contentassist.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A JavaScript type: its members, parent type names and, for a function value, its return types.
 * Parents are kept by name so that the element stays a tree for serialization.
 */
public class TypeElement {

	private String name;
	private String description;
	private boolean internal;
	private boolean deprecated;
	/**
	 * Kept in insertion order with repeats allowed; equals compares this list element by element.
	 */
	private ArrayList<PropertyElement> properties = new ArrayList<PropertyElement>();
	private ArrayList<String> parentTypes = new ArrayList<String>();
	private ArrayList<ReturnTypeElement> returnTypes = new ArrayList<ReturnTypeElement>();
	private ArrayList<UserAgentElement> userAgents = new ArrayList<UserAgentElement>();
	private ArrayList<String> examples = new ArrayList<String>();
	private ArrayList<EventElement> events = new ArrayList<EventElement>();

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

	public boolean isInternal() {
		return internal;
	}

	public void setIsInternal(boolean internal) {
		this.internal = internal;
	}

	public boolean isDeprecated() {
		return deprecated;
	}

	public void setIsDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public List<PropertyElement> getProperties() {
		return properties;
	}

	/**
	 * @return the first member of that name, or null
	 */
	public PropertyElement getProperty(String propertyName) {
		// Members with a null name are skipped, and the first match wins when a name occurs more
		// than once.
		for (PropertyElement property : properties) {
			if (property.getName() != null && property.getName().equals(propertyName)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * Appends a member; one without an owning type gets this type as owner.
	 */
	public void addProperty(PropertyElement property) {
		if (property != null) {
			// Only a missing owner is set, so a member added to "Foo" and then to "Bar" keeps
			// "Foo" as its owner.
			if (property.getOwningType() == null) {
				property.setOwningType(name);
			}
			properties.add(property);
		}
	}

	public void removeProperty(PropertyElement property) {
		// List.remove uses PropertyElement.equals, so this removes the first member equal by name,
		// owner and type names, which need not be the same object.
		properties.remove(property);
	}

	public boolean hasProperties() {
		return !properties.isEmpty();
	}

	public void setAllPropertys(List<PropertyElement> all) {
		// Replaces the list with a copy and, unlike addProperty, sets no owners.
		properties = new ArrayList<PropertyElement>(all);
	}

	public List<FunctionElement> getConstructors() {
		List<FunctionElement> result = new ArrayList<FunctionElement>();
		for (PropertyElement property : properties) {
			// Only function members flagged as constructors count, such as those JSMetadataReader
			// reads from constructor tags.
			if (property instanceof FunctionElement && ((FunctionElement) property).isConstructor()) {
				result.add((FunctionElement) property);
			}
		}
		return result;
	}

	public List<String> getParentTypes() {
		return parentTypes;
	}

	public void addParentType(String type) {
		// For type "Foo", addParentType("Foo") and a second addParentType("Object") are both
		// ignored.
		if (type != null && !type.equals(name) && !parentTypes.contains(type)) {
			parentTypes.add(type);
		}
	}

	public void addParentType(TypeElement type) {
		addParentType(type.getName());
	}

	public List<ReturnTypeElement> getReturnTypes() {
		return returnTypes;
	}

	public void addReturnType(ReturnTypeElement type) {
		returnTypes.add(type);
	}

	public List<UserAgentElement> getUserAgents() {
		return userAgents;
	}

	public void addUserAgent(UserAgentElement userAgent) {
		userAgents.add(userAgent);
	}

	public List<String> getExamples() {
		return examples;
	}

	public List<EventElement> getEvents() {
		return events;
	}

	/**
	 * Types are equal by name and members, so an object type with members differs from a bare one.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TypeElement) || obj.getClass() != getClass()) {
			return false;
		}
		TypeElement other = (TypeElement) obj;
		// Members are compared in order, so two types with the same members in a different order
		// are not equal.
		return String.valueOf(name).equals(String.valueOf(other.name)) && properties.equals(other.properties);
	}

	@Override
	public int hashCode() {
		// Uses the name alone, which stays consistent with equals since equal types share a name.
		return String.valueOf(name).hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
