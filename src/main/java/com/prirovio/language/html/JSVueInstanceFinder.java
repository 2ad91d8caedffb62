package com.prirovio.language.html;

import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Finds the options objects of the new Vue(...) it visits, keyed by their el option such as
 * "#app", or by "" when they have none.
 */
public class JSVueInstanceFinder extends JSTreeWalker {

	private final Map<String, JSObjectNode> fOptions = new LinkedHashMap<String, JSObjectNode>();

	@Override
	public void visit(JSConstructNode node) {
		if ("Vue".equals(node.getExpression().toString()) && node.getArguments().hasChildren()) {
			JSNode options = ParseUtil.getEqualsExpressNode(node.getArguments().getFirstChild());
			if (options instanceof JSObjectNode) {
				JSNode el = ((JSObjectNode) options).getProperties().get("el");
				fOptions.put(el instanceof JSStringNode ? ((JSStringNode) el).getString() : "", (JSObjectNode) options);
			}
		}
		visitChildren(node);
	}

	public Map<String, JSObjectNode> getVueOptions() {
		return fOptions;
	}
}
