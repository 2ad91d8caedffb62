package io.dcloud.editor.js.sdoc.model;

import java.util.List;

/**
 * Function(Params):Returns, or Function<Returns>.
 */
public class FunctionType extends Type {

	private final List<Type> fParameterTypes;
	private final List<Type> fReturnTypes;

	public FunctionType(List<Type> parameterTypes, List<Type> returnTypes) {
		super("Function");
		fParameterTypes = parameterTypes;
		fReturnTypes = returnTypes;
	}

	/**
	 * @return null when there is no parameter at the index
	 */
	public Type getParameterType(int index) {
		return index >= 0 && index < fParameterTypes.size() ? fParameterTypes.get(index) : null;
	}

	public List<Type> getReturnTypes() {
		return fReturnTypes;
	}
}
