package io.dcloud.editor.js;

/**
 * Type names the inferrers compare against.
 */
public class JSTypeConstants {

	/** $ and jQuery called as functions */
	public static final String FUNCTION_JQUERY = "Function<jQuery>";
	/** $ and jQuery used as objects */
	public static final String CLASS_JQUERY = "Class<jQuery>";
}
