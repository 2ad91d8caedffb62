package io.dcloud.parsing.ast;

import io.dcloud.parsing.lexer.IRange;

/**
 * An attribute of a markup node.
 */
public interface IParseNodeAttribute {

	String getName();

	String getValue();

	/**
	 * @return the range of the value, starting at its opening quote
	 */
	IRange getValueRange();
}
