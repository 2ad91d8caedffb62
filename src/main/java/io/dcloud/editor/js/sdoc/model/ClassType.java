/*
 * Doc type whose name wraps the inner type's: a String inner type gives Class<String>.
 */
package io.dcloud.editor.js.sdoc.model;

/**
 * Class<T>: the constructor of T.
 */
public class ClassType extends Type {

	private final Type fType;

	public ClassType(Type type) {
		super("Class<" + type.getName() + ">");
		fType = type;
	}

	public Type getType() {
		return fType;
	}
}
