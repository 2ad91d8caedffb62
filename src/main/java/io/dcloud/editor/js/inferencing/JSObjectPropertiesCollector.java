package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects the named properties of the object literal it visits, each with its value node.
 */
public class JSObjectPropertiesCollector extends JSTreeWalker {

	private final Map<String, JSNode> fProperties = new LinkedHashMap<String, JSNode>();
	private boolean fCollectArrayType;

	/**
	 * @param collectArrayType
	 *            true to collect, from an array it visits, the properties of its object elements
	 */
	public void setCollectArrayType(boolean collectArrayType) {
		fCollectArrayType = collectArrayType;
	}

	@Override
	public void visit(JSArrayNode node) {
		if (fCollectArrayType) {
			visitChildren(node);
		}
	}

	@Override
	public void visit(JSObjectNode node) {
		fProperties.putAll(node.getProperties());
	}

	/**
	 * @return the value of each key, a string key without its quotes; for a method the method node
	 */
	public Map<String, JSNode> getProperties() {
		return fProperties;
	}
}
