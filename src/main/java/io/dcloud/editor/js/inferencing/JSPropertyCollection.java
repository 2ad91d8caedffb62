package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A symbol or a property of one: the nodes assigned to it, its own properties, the calls of it and
 * the types inferred for it so far.
 */
public class JSPropertyCollection {

	private final String fName;
	private final JSPropertyCollection fParent;
	private final List<JSNode> fValues = new ArrayList<JSNode>();
	private final Map<String, JSPropertyCollection> fProperties = new LinkedHashMap<String, JSPropertyCollection>();
	private final List<JSInvokeNode> fCalls = new ArrayList<JSInvokeNode>();
	private final List<String> fTypeNames = new ArrayList<String>();
	private final List<TypeElement> fTypes = new ArrayList<TypeElement>();
	private boolean fVisited;

	public JSPropertyCollection(String name, JSPropertyCollection parent) {
		fName = name;
		fParent = parent;
	}

	public String getName() {
		return fName;
	}

	/**
	 * @return the dotted name from the outermost symbol, such as "a.b"
	 */
	public String getQualifiedName() {
		return fParent == null || fParent.fParent == null ? fName : fParent.getQualifiedName() + "." + fName;
	}

	/**
	 * @return a copy of the assigned nodes
	 */
	public List<JSNode> getValues() {
		return new ArrayList<JSNode>(fValues);
	}

	public void addValue(JSNode value) {
		if (value != null && !fValues.contains(value)) {
			fValues.add(value);
		}
	}

	public boolean hasProperty(String name) {
		return fProperties.containsKey(name);
	}

	public JSPropertyCollection getProperty(String name) {
		return fProperties.get(name);
	}

	/**
	 * @return the property of that name, made when missing
	 */
	public JSPropertyCollection addProperty(String name) {
		JSPropertyCollection property = fProperties.get(name);
		if (property == null) {
			property = new JSPropertyCollection(name, this);
			fProperties.put(name, property);
		}
		return property;
	}

	public List<String> getPropertyNames() {
		return new ArrayList<String>(fProperties.keySet());
	}

	public boolean hasProperties() {
		return !fProperties.isEmpty();
	}

	public List<JSInvokeNode> getCalls() {
		return fCalls;
	}

	public void addCall(JSInvokeNode call) {
		fCalls.add(call);
	}

	public void addType(String type) {
		if (type != null && !fTypeNames.contains(type)) {
			fTypeNames.add(type);
		}
	}

	public void addType(TypeElement type) {
		if (type != null && !fTypes.contains(type)) {
			fTypes.add(type);
		}
	}

	public List<TypeElement> getTypes() {
		return new ArrayList<TypeElement>(fTypes);
	}

	public List<String> getTypeNames() {
		return new ArrayList<String>(fTypeNames);
	}

	public boolean hasTypes() {
		return !fTypes.isEmpty() || !fTypeNames.isEmpty();
	}

	public boolean isVisited() {
		return fVisited;
	}

	public void setVisited(boolean visited) {
		fVisited = visited;
	}

	/**
	 * Forgets the inferred types here and below.
	 */
	void reset() {
		fVisited = false;
		fTypes.clear();
		fTypeNames.clear();
		for (JSPropertyCollection property : fProperties.values()) {
			property.reset();
		}
	}
}
