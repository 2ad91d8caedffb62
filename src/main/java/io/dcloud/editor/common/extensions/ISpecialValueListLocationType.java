package io.dcloud.editor.common.extensions;

import io.dcloud.parsing.lexer.IRange;

/**
 * A special value list whose proposals depend on where it is asked for and replace a range of
 * their own.
 */
public interface ISpecialValueListLocationType {

	void setLocationType(SpecialValueLocationType locationType);

	/**
	 * @return the range the last proposals replace
	 */
	IRange getReplaceRange();
}
