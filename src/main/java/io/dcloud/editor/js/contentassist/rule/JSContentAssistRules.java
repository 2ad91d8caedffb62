package io.dcloud.editor.js.contentassist.rule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The functions, by owning type, after whose insertion content assist opens again.
 */
public class JSContentAssistRules {

	public static Map<String, List<String>> reOpenContentAssistRules = new HashMap<String, List<String>>();
}
