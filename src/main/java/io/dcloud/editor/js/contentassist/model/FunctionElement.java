/*
 * A member that is a function, adding to PropertyElement a parameter list, return type names kept
 * in order of first addition without nulls or repeats, and a constructor flag. The copy
 * constructor puts these into new lists. getSignatureTypes folds all return types into a single
 * type name through JSTypeUtil.toFunctionType.
 */
package io.dcloud.editor.js.contentassist.model;

import io.dcloud.editor.js.inferencing.JSTypeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A member that is a function: its parameters and return types.
 */
public class FunctionElement extends PropertyElement {

	private ArrayList<ParameterElement> parameters = new ArrayList<ParameterElement>();
	private ArrayList<String> returnTypes = new ArrayList<String>();
	private boolean constructor;

	public FunctionElement() {
	}

	/**
	 * The new lists hold the same ParameterElement objects as the original, so changing a
	 * parameter changes it in both.
	 */
	public FunctionElement(FunctionElement other) {
		super(other);
		parameters.addAll(other.parameters);
		returnTypes.addAll(other.returnTypes);
		constructor = other.constructor;
	}

	public List<ParameterElement> getParameters() {
		return parameters;
	}

	public void addParameter(ParameterElement parameter) {
		parameters.add(parameter);
	}

	public List<String> getReturnTypeNames() {
		return returnTypes;
	}

	/**
	 * Adding "String" twice, or adding null, leaves the list as it was.
	 */
	public void addReturnType(String type) {
		if (type != null && !returnTypes.contains(type)) {
			returnTypes.add(type);
		}
	}

	public boolean isConstructor() {
		return constructor;
	}

	public void setIsConstructor(boolean constructor) {
		this.constructor = constructor;
	}

	/**
	 * @return Function&lt;R1,R2&gt; for its return types, or nothing without return types
	 */
	public List<String> getSignatureTypes() {
		// Either result is an immutable list, so callers cannot add to it.
		return returnTypes.isEmpty() ? Collections.<String> emptyList()
				: Collections.singletonList(JSTypeUtil.toFunctionType(returnTypes));
	}
}
