package io.dcloud.editor.js.parsing.ast;

import io.dcloud.parsing.ast.IParseNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An object literal: JSNameValuePairNodes and JSSpreadElementNodes.
 */
public class JSObjectNode extends JSNode {

	public JSObjectNode(JSNode... children) {
		super(JSNodeTypes.OBJECT, children);
	}

	/**
	 * @return the value of each named property in order: the name node itself for the shorthand
	 *         {a}, the JSMethodNode for a(){}
	 */
	public Map<String, JSNode> getProperties() {
		Map<String, JSNode> result = new LinkedHashMap<String, JSNode>();
		for (IParseNode child : this) {
			if (child instanceof JSNameValuePairNode) {
				JSNameValuePairNode pair = (JSNameValuePairNode) child;
				JSNode name = pair.getName();
				result.put(name instanceof JSMethodNode ? ((JSMethodNode) name).getMethodName() : keyOf(name),
						pair.getValue() == null ? name : pair.getValue());
			}
		}
		return result;
	}

	/**
	 * @return the text of a property name, a string without its quotes
	 */
	public static String keyOf(IParseNode name) {
		if (name instanceof JSComputedPropertyNode) {
			return keyOf(name.getFirstChild());
		}
		return name instanceof JSStringNode ? ((JSStringNode) name).getString() : name.getText();
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
