/*
 * Extracts declarations from a Vue component's options object for template symbol lookup. An
 * instance holds either its page or a map from option name to AST value. Every getter returns
 * empty or null until options arrive through the map constructor or setVueOption. Each getter
 * builds a fresh map of names to declaring nodes from one option: data, setup, props, computed or
 * methods. convertComponentName turns camel-case tag names into the hyphenated form used for index
 * lookups.
 */
package com.prirovio.language.html;

import com.prirovio.core.utils.StringUtil;

import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.parsing.ast.JSEmptyNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class VueInstance {
	/**
	 * Puts a hyphen before each run of uppercase letters and lowercases the run. For example,
	 * "MyButton" becomes "-my-button" and then "my-button", and "URLLink" becomes "urllink"
	 * because consecutive capitals share one hyphen. Null or empty input gives "".
	 */
	public static String convertComponentName(String name) {
		if (StringUtil.isEmpty(name)) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		boolean isPrevCharUpperCase = false;
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (Character.isUpperCase(c)) {
				if (isPrevCharUpperCase == false) {
					sb.append('-');
				}
				sb.append(Character.toLowerCase(c));
				isPrevCharUpperCase = true;
			}
			else {
				sb.append(c);
				isPrevCharUpperCase = false;
			}
			
		}
		// Only a hyphen added before a leading capital is removed; names starting in lowercase
		// have none.
		if (sb.charAt(0) == '-') {
			return sb.substring(1);
		}
		return sb.toString();
	}
	private VuePage fVuePage;
	private Map<String, JSNode> fVueOptions;
	public VueInstance(VuePage page) {
		fVuePage = page;
	}
	public VueInstance(Map<String, JSNode> vueOptions) {
		fVueOptions = vueOptions;
	}
	/**
	 * Returns the name node of the "components" entry whose key exactly equals comp, or null if
	 * there is no match or the option is not an object literal.
	 */
	public IParseNode getComponentNode(String comp) {
		if (fVueOptions != null && fVueOptions.containsKey("components")) {
			IParseNode eNode = fVueOptions.get("components");
			if (eNode instanceof JSObjectNode) {
				JSObjectNode objectNode = (JSObjectNode) eNode;
				for (IParseNode child : objectNode) {
					if (child instanceof JSNameValuePairNode) {
						JSNameValuePairNode namevalue = (JSNameValuePairNode) child;
						String name = namevalue.getName().getText();
						if (comp.equals(name)) {
							return namevalue.getName();
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Uses a HashSet, so duplicate names collapse and iteration order is unspecified.
	 */
	public Collection<String> getComponents() {
		Collection<String> result = new HashSet<String>();
		if (fVueOptions == null) {
			return result;
		}
		if (fVueOptions.containsKey("components")) {
			IParseNode eNode = fVueOptions.get("components");
			if (eNode instanceof JSObjectNode) {
				JSObjectNode objectNode = (JSObjectNode) eNode;
				for (IParseNode child : objectNode) {
					if (child instanceof JSNameValuePairNode) {
						JSNameValuePairNode namevalue = (JSNameValuePairNode) child;
						String name = namevalue.getName().getText();
						result.add(name);
					}
				}
			}
		}
		return result;
	}
	/**
	 * Returns an immutable empty map when options are unset; otherwise it returns a new mutable
	 * map copied from the "methods" object literal.
	 */
	public Map<String, JSNode> getMethods() {
		if (fVueOptions == null) {
			return Collections.<String, JSNode>emptyMap();
		}
		Map<String, JSNode> methods = new HashMap<String, JSNode>();
		String propertyName = "methods";
		if  (fVueOptions.containsKey(propertyName)) {
			IParseNode eNode = fVueOptions.get(propertyName);
			if (eNode instanceof JSObjectNode) {
				methods.putAll(((JSObjectNode)eNode).getProperties());
			}
		}
		return methods;
	}
	/**
	 * In quick-app mode, every top-level option whose value is a function node counts as a method,
	 * except "data". For example, onInit: function () {} is included.
	 */
	public Map<String, JSNode> getMethods(boolean quickAppSpec) {
		if (fVueOptions == null) {
			return Collections.<String, JSNode>emptyMap();
		}
		if (quickAppSpec == false) {
			return this.getMethods();
		}
		Map<String, JSNode> methods = new HashMap<String, JSNode>();
		for (Map.Entry<String, JSNode> prop : fVueOptions.entrySet()) {
			if ("data".equals(prop.getKey())) {
				continue;
			}
			if (prop.getValue() instanceof JSFunctionNode) {
				methods.put(prop.getKey(), prop.getValue());
			}
		}
		return methods;
	}
	/**
	 * Accepts three forms of "data": a function whose returned object literals are merged, an
	 * object literal, or an identifier resolved through ParseUtil.getEqualsExpressNode. With
	 * several return statements, later ones overwrite keys shared with earlier ones.
	 */
	public Map<String, JSNode> getDatas() {
		if (fVueOptions == null) {
			return Collections.<String, JSNode>emptyMap();
		}
		Map<String, JSNode> datas = new HashMap<String, JSNode>();
		String propertyName = "data";
		if (fVueOptions.containsKey(propertyName)) {
			IParseNode eNode = fVueOptions.get(propertyName);
			if (eNode instanceof JSFunctionNode) {
				JSFunctionNode fnNode = (JSFunctionNode) eNode;
				List<JSReturnNode> rtnNodes = fnNode.getReturnNodes();
				for (JSReturnNode rtnNode : rtnNodes) {
					IParseNode expr = rtnNode.getExpression();
					expr = ParseUtil.getEqualsExpressNode(expr);
					if (expr instanceof JSObjectNode) {
						datas.putAll(((JSObjectNode)expr).getProperties());
					}
				}
			}
			else if (eNode instanceof JSObjectNode) {
				datas.putAll(((JSObjectNode)eNode).getProperties());
			}
			else if (eNode instanceof JSIdentifierNode) {
				eNode = ParseUtil.getEqualsExpressNode(eNode);
				if (eNode instanceof JSObjectNode) {
					datas.putAll(((JSObjectNode)eNode).getProperties());
				}
			}
		}

		return datas;
	}
	
	/**
	 * Only a function-valued "setup" contributes; the properties of each returned object become
	 * template symbols.
	 */
	public Map<String, JSNode> getSetupValues() {
		if (fVueOptions == null) {
			return Collections.<String, JSNode>emptyMap();
		}
		Map<String, JSNode> setups = new HashMap<String, JSNode>();
		String propertyName = "setup";
		if (fVueOptions.containsKey(propertyName)) {
			IParseNode eNode = fVueOptions.get(propertyName);
			if (eNode instanceof JSFunctionNode) {
				JSFunctionNode fnNode = (JSFunctionNode) eNode;
				List<JSReturnNode> rtnNodes = fnNode.getReturnNodes();
				for (JSReturnNode rtnNode : rtnNodes) {
					IParseNode expr = rtnNode.getExpression();
					expr = ParseUtil.getEqualsExpressNode(expr);
					if (expr instanceof JSObjectNode) {
						setups.putAll(((JSObjectNode)expr).getProperties());
					}
				}
			}

		}

		return setups;
	}
	/**
	 * Unlike getDatas, this keeps only the object from the last qualifying return statement and
	 * searches it for a pair named nodeText. It returns that pair's name node, or null.
	 */
	public IParseNode getDataNode(String nodeText) {
		if (fVueOptions == null) {
			return null;
		}
		JSObjectNode objNode = null;
		String propertyName = "data";
		if (fVueOptions.containsKey(propertyName)) {
			IParseNode eNode = fVueOptions.get(propertyName);
			if (eNode instanceof JSFunctionNode) {
				JSFunctionNode fnNode = (JSFunctionNode) eNode;
				List<JSReturnNode> rtnNodes = fnNode.getReturnNodes();
				for (JSReturnNode rtnNode : rtnNodes) {
					IParseNode expr = rtnNode.getExpression();
					expr = ParseUtil.getEqualsExpressNode(expr);
					if (expr instanceof JSObjectNode) {
						objNode = ((JSObjectNode)expr);
					}
				}
			}
			else if (eNode instanceof JSObjectNode) {
				objNode = ((JSObjectNode)eNode);
			}
			else if (eNode instanceof JSIdentifierNode) {
				eNode = ParseUtil.getEqualsExpressNode(eNode);
				if (eNode instanceof JSObjectNode) {
					objNode = ((JSObjectNode)eNode);
				}
			}
		}
		if (objNode == null) {
			return null;
		}
		for (IParseNode node : objNode.getChildren()) {
			if (node instanceof JSNameValuePairNode) {
				JSNameValuePairNode nvNode = (JSNameValuePairNode) node;
				if (nodeText.equals(nvNode.getName().getText())) {
					return nvNode.getName();
				}
			}
		}
		return null;
	}
	/**
	 * Only an object-literal "props" contributes; any other form gives an empty map.
	 */
	public Map<String, JSNode> getProperties() {
		if (fVueOptions == null) {
			return Collections.<String, JSNode>emptyMap();
		}
		Map<String, JSNode> properties = new HashMap<String, JSNode>();
		String propertyName = "props";
		if (fVueOptions.containsKey(propertyName)) {
			IParseNode eNode = fVueOptions.get(propertyName);
			if (eNode instanceof JSObjectNode) {
				properties.putAll((((JSObjectNode)eNode).getProperties()));
			}
		}
		return properties;
	}
	/**
	 * A function-valued computed entry maps to its first return node, or to an empty node at the
	 * function's start if it has none. Any other value is stored unchanged.
	 */
	public Map<String, JSNode> getComputeAttrs() {
		if (fVueOptions == null) {
			return Collections.<String, JSNode>emptyMap();
		}
		Map<String, JSNode> attrs = new HashMap<String, JSNode>();
		String propertyName = "computed";
		if (fVueOptions.containsKey(propertyName)) {
			IParseNode eNode = fVueOptions.get(propertyName);
			if (eNode instanceof JSObjectNode) {
				Map<String, JSNode> properties = ((JSObjectNode)eNode).getProperties();
				for (String property : properties.keySet()) {
					JSNode value = properties.get(property);
					if (value instanceof JSMethodNode || value instanceof JSFunctionNode) {
						JSFunctionNode fnNode = (JSFunctionNode) value;
						if (fnNode.getReturnNodes().isEmpty() == true) {
							attrs.put(property, new JSEmptyNode(fnNode.getStartingOffset()));
						}
						else {
							attrs.put(property, fnNode.getReturnNodes().get(0));
						}
					}
					else {
						attrs.put(property, value);
					}
				}
			}
		}
		return attrs;
	}
	/**
	 * Null leaves the current options in place.
	 */
	public void setVueOption(JSObjectNode option) {
		if (option != null) {
			fVueOptions = option.getProperties();
		}
	}
	public VuePage getPage() {
		return fVuePage;
	}
	/**
	 * Later putAll calls win on shared names, so methods override props, props override computed,
	 * and computed overrides data. Setup values and quick-app methods are not included.
	 */
	public Map<String, JSNode> getAllDeclarations() {
		Map<String, JSNode> result = new HashMap<>();
		result.putAll(this.getDatas());
		result.putAll(this.getComputeAttrs());
		result.putAll(this.getProperties());
		result.putAll(this.getMethods());
		return result;
	}
}
