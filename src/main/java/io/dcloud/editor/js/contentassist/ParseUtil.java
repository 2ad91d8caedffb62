package io.dcloud.editor.js.contentassist;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.inferencing.JSNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSTypeMapper;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSWithNode;
import io.dcloud.editor.js.sdoc.model.Tag;
import io.dcloud.editor.js.sdoc.model.TagType;
import io.dcloud.editor.js.sdoc.model.Type;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * What content assist and indexing ask of JavaScript trees: what a name is bound to, the scope,
 * function, with statements and Vue instance around a node, the types a position expects, imported
 * modules and the easycom rules of pages.json.
 */
public class ParseUtil {

	/**
	 * @return the node an identifier is bound to, followed through names bound to names: an
	 *         initializer, an assigned value or the import declaration of an imported name; any other
	 *         node as it is
	 */
	public static JSNode getEqualsExpressNode(IParseNode node) {
		for (int i = 0; i < 10 && node instanceof JSIdentifierNode; i++) {
			List<JSNode> values = getEqualsIdentifierNode(node);
			if (values.get(0) == node) {
				break;
			}
			node = values.get(0);
		}
		return (JSNode) node;
	}

	/**
	 * @return the nodes the identifier is bound to, the identifier itself when it is bound to none
	 */
	public static List<JSNode> getEqualsIdentifierNode(IParseNode node) {
		JSScope scope = getScopeAtOffset(node, node.getStartingOffset());
		JSPropertyCollection symbol = scope == null ? null : scope.getSymbol(node.getText());
		List<JSNode> values = symbol == null ? new ArrayList<JSNode>() : symbol.getValues();
		if (values.isEmpty()) {
			values.add((JSNode) node);
		}
		return values;
	}

	/**
	 * @return the innermost scope at the offset of the program the node belongs to, null outside a
	 *         JavaScript program
	 */
	public static JSScope getScopeAtOffset(IParseNode node, int offset) {
		IParseNode root = node == null ? null : node.getRootNode();
		return root instanceof JSParseRootNode ? ((JSParseRootNode) root).getGlobals().getScopeAtOffset(offset) : null;
	}

	public static JSFunctionNode getContainerFunction(IParseNode node) {
		for (IParseNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof JSFunctionNode) {
				return (JSFunctionNode) parent;
			}
		}
		return null;
	}

	/**
	 * @return the nearest new Vue(...) around the node, or null
	 */
	public static JSConstructNode getVueInstance(IParseNode node) {
		for (IParseNode parent = node.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof JSConstructNode && "Vue".equals(((JSConstructNode) parent).getExpression().toString())) {
				return (JSConstructNode) parent;
			}
		}
		return null;
	}

	/**
	 * @return the with statements whose body holds the node, the innermost first
	 */
	public static Queue<JSWithNode> getContainingWithNodes(JSNode node) {
		Queue<JSWithNode> result = new LinkedList<JSWithNode>();
		for (IParseNode child = node, parent = node.getParent(); parent != null; child = parent, parent = parent.getParent()) {
			if (parent instanceof JSWithNode && ((JSWithNode) parent).getExpression() != child) {
				result.add((JSWithNode) parent);
			}
		}
		return result;
	}

	/**
	 * @return for each call, the type of a function taking its arguments
	 */
	public static List<TypeElement> getCallExpressTypes(List<JSInvokeNode> calls, JSScope scope, JSNodeTypeInferrer<TypeElement> inferrer) {
		List<TypeElement> result = new ArrayList<TypeElement>();
		for (JSInvokeNode call : calls) {
			result.addAll(inferrer.getFunctionTypes(call, scope));
		}
		return result;
	}

	/**
	 * @return the types the doc comment of the declaration, or of its var statement, gives with @type
	 */
	public static List<TypeElement> getDeclarationType(JSDeclarationNode declaration, Project project, TextDocument document) {
		List<TypeElement> result = new ArrayList<TypeElement>();
		for (IParseNode node : new IParseNode[] { declaration, declaration.getParent() }) {
			if (result.isEmpty() && node instanceof JSNode && ((JSNode) node).getDocumentation() != null) {
				for (Tag tag : ((JSNode) node).getDocumentation().getTags(TagType.TYPE)) {
					for (Type type : tag.getTypes()) {
						result.add(JSTypeUtil.createEmptyType(JSTypeMapper.getInstance().getMappedType(type.getName())));
					}
				}
			}
		}
		return result;
	}

	/**
	 * The types expected at a value of an object literal that is an argument of a call, or itself
	 * such a value: the types of that member in the type the callee's parameter has.
	 * 
	 * @param values
	 *            gets the allowed values of those members
	 * @return the type names, each with the allowed values of its member
	 */
	public static Map<String, List<ValueElement>> infererCurrentNodeType(IParseNode node, int offset, List<ValueElement> values,
			Project project, TextDocument document) {
		Map<String, List<ValueElement>> result = new LinkedHashMap<String, List<ValueElement>>();
		IParseNode pair = node.getParent() instanceof JSNameValuePairNode ? node.getParent() : node;
		if (!(pair instanceof JSNameValuePairNode) || !(pair.getParent() instanceof JSObjectNode)) {
			return result;
		}
		JSNode key = ((JSNameValuePairNode) pair).getName();
		String name = key instanceof JSMethodNode ? ((JSMethodNode) key).getMethodName() : JSObjectNode.keyOf(key);
		IParseNode object = pair.getParent();
		List<String> objectTypes = new ArrayList<String>();
		if (object.getParent() instanceof JSArgumentsNode && object.getParent().getParent() instanceof JSInvokeNode) {
			JSScope scope = getScopeAtOffset(object, object.getStartingOffset());
			for (TypeElement type : new JSAssistNodeTypeInferrer(scope, project, document).getArgumentTypes(
					(JSInvokeNode) object.getParent().getParent(), object.getIndex(), scope)) {
				objectTypes.add(type.getName());
			}
		} else {
			objectTypes.addAll(infererCurrentNodeType(object, offset, values, project, document).keySet());
		}
		JSIndexQueryHelper helper = project.getJSIndexQueryHelper(document);
		for (String objectType : objectTypes) {
			for (PropertyElement member : helper.getTypeMembers(project.getIndex(), objectType, name)) {
				for (String type : member.getTypeNames()) {
					result.computeIfAbsent(type, k -> new ArrayList<ValueElement>()).addAll(member.getValues());
				}
				values.addAll(member.getValues());
			}
		}
		return result;
	}

	/**
	 * Resolves the module of an import: "@/" from the source folder, a relative path from the
	 * importing file; as given, with one of the extensions or as the index file of a folder.
	 * 
	 * @return the file, or null when none exists or the module is a package
	 */
	public static URI getImportModule(URI projectURI, URI location, JSImportDeclarationNode node, String... extensions) {
		IParseNode from = node.getFromNode().getFirstChild();
		if (!(from instanceof JSStringNode)) {
			return null;
		}
		String module = ((JSStringNode) from).getString();
		URI resolved;
		if (module.startsWith("@/") && projectURI != null) {
			resolved = new Project(projectURI).getSourceRoot().resolve(module.substring(2));
		} else if (module.startsWith(".")) {
			resolved = location.resolve(module);
		} else {
			return null;
		}
		File file = new File(resolved.getPath());
		List<File> candidates = new ArrayList<File>();
		candidates.add(file);
		for (String extension : extensions) {
			String suffix = extension.startsWith(".") ? extension : "." + extension;
			candidates.add(new File(file.getPath() + suffix));
			candidates.add(new File(file, "index" + suffix));
		}
		for (File candidate : candidates) {
			if (candidate.isFile()) {
				return candidate.toURI();
			}
		}
		return null;
	}

	/**
	 * @return true when the program exports: an export declaration, module.exports or exports.x
	 */
	public static boolean isExportsModuleFile(IParseNode ast) {
		for (IParseNode child : ast) {
			if (child instanceof JSExportDeclarationNode) {
				return true;
			}
			if (child instanceof JSAssignmentNode) {
				String target = ((JSAssignmentNode) child).getLeftHandSide().toString();
				if (target.startsWith("module.exports") || target.startsWith("exports.")) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return the first statement of the parsed source
	 */
	public static JSNode toJSNode(String source) {
		return (JSNode) ParserPoolFactory.parse(ParserPoolFactory.JS, source).getRootNode().getFirstChild();
	}

	/**
	 * Reads the easycom object of a pages.json text, comments allowed: each rule of "custom", or
	 * the rules written directly in it, as regex to path, and "autoscan" when it is on.
	 */
	public static Map<String, String> getEasycomRules(String pages) {
		Map<String, String> rules = new LinkedHashMap<String, String>();
		try {
			JsonReader reader = new JsonReader(new StringReader(pages));
			reader.setLenient(true);
			JsonElement easycom = JsonParser.parseReader(reader).getAsJsonObject().get("easycom");
			if (easycom == null || !easycom.isJsonObject()) {
				return rules;
			}
			for (Map.Entry<String, JsonElement> entry : easycom.getAsJsonObject().entrySet()) {
				if ("autoscan".equals(entry.getKey())) {
					if (entry.getValue().getAsBoolean()) {
						rules.put("autoscan", "true");
					}
				} else if ("custom".equals(entry.getKey()) && entry.getValue().isJsonObject()) {
					for (Map.Entry<String, JsonElement> rule : ((JsonObject) entry.getValue()).entrySet()) {
						rules.put(rule.getKey(), rule.getValue().getAsString());
					}
				} else if (entry.getValue().isJsonPrimitive()) {
					rules.put(entry.getKey(), entry.getValue().getAsString());
				}
			}
		} catch (RuntimeException e) {
			// text that is no JSON object has no rules
		}
		return rules;
	}
}
