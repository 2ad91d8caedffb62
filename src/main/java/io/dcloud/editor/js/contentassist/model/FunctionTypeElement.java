/*
 * A TypeElement named "Function" that keeps one function member. Besides the base checks, equality
 * compares the two functions by their toString, which for a PropertyElement is its name.
 */
package io.dcloud.editor.js.contentassist.model;

/**
 * The type "Function" of one function member, keeping that member.
 */
public class FunctionTypeElement extends TypeElement {

	private FunctionElement function;

	FunctionTypeElement() {
	}

	public FunctionTypeElement(FunctionElement function) {
		this.function = function;
		setName("Function");
	}

	public FunctionElement toFunction() {
		return function;
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals already requires the same class, so the cast holds; two function types for
		// members "a" and "b" differ, and two null functions match as "null".
		return super.equals(obj) && String.valueOf(function).equals(String.valueOf(((FunctionTypeElement) obj).function));
	}
}
