package io.dcloud.editor.js.contentassist;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.inferencing.JSCurrentNodeTypeInferrer;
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
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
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
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.io.FileUtils;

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

	public static JSScope getGlobalScope(IParseNode node) {
		IParseNode root = node == null ? null : node.getRootNode();
		return root instanceof JSParseRootNode ? ((JSParseRootNode) root).getGlobals() : null;
	}

	/**
	 * @return the property access the node is or is inside of within the statement, or that is
	 *         called with the node among its arguments; null for none
	 */
	public static JSGetPropertyNode getGetPropertyNode(IParseNode node, IParseNode statement) {
		for (IParseNode child = null; node != null; child = node, node = node == statement ? null : node.getParent()) {
			if (node instanceof JSGetPropertyNode) {
				return (JSGetPropertyNode) node;
			}
			if (node instanceof JSInvokeNode && child != null && child != node.getFirstChild() && node.getFirstChild() instanceof JSGetPropertyNode) {
				return (JSGetPropertyNode) node.getFirstChild();
			}
		}
		return null;
	}

	/**
	 * @return the last property access of the statement that ends before the node, such as a.b of
	 *         a.b = |, or null
	 */
	public static JSGetPropertyNode getGetPropertyNodeByVisitAst(JSNode node, IParseNode statement) {
		JSGetPropertyNode[] result = new JSGetPropertyNode[1];
		io.dcloud.parsing.util.ParseUtil.treeApply(statement, item -> {
			if (item instanceof JSGetPropertyNode && item.getEndingOffset() < node.getStartingOffset()) {
				result[0] = (JSGetPropertyNode) item;
			}
			return true;
		}, false);
		return result[0];
	}

	/**
	 * @return the types of the object of the property access, inferred in the scope at the offset;
	 *         none without an access
	 */
	public static List<TypeElement> getParentObjectTypes(Project project, TextDocument document, IParseNode active, JSGetPropertyNode node,
			int offset, boolean writeType, String context) {
		List<TypeElement> result = new ArrayList<TypeElement>();
		JSScope scope = getScopeAtOffset(active, offset);
		if (node != null && scope != null) {
			JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(scope, project, document);
			inferrer.setContextType(context);
			result.addAll(inferrer.getTypes(node.getLeftHandSide()));
		}
		return result;
	}

	/**
	 * @return the members without those a type earlier in the chain has too
	 */
	public static List<PropertyElement> filterParentProperty(List<String> types, List<PropertyElement> properties) {
		Map<String, PropertyElement> result = new LinkedHashMap<String, PropertyElement>();
		for (PropertyElement property : properties) {
			PropertyElement other = result.get(property.getName());
			if (other == null || types.indexOf(property.getOwningType()) >= 0
					&& types.indexOf(property.getOwningType()) < types.indexOf(other.getOwningType())) {
				result.put(property.getName(), property);
			}
		}
		return new ArrayList<PropertyElement>(result.values());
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
	 * @return the types expected at the node, with the allowed values of each
	 * @param values
	 *            gets the allowed values of all of them
	 */
	public static Map<String, List<ValueElement>> infererCurrentNodeType(IParseNode node, int offset, List<ValueElement> values,
			Project project, TextDocument document) {
		JSIndexQueryHelper helper = project.getJSIndexQueryHelper(document);
		Map<String, List<ValueElement>> result = getLiteralPropertyType((JSNode) node,
				new JSCurrentNodeTypeInferrer(getScopeAtOffset(node, offset), project, document, helper, (JSNode) node), project.getIndex(), helper);
		for (List<ValueElement> typeValues : result.values()) {
			values.addAll(typeValues);
		}
		return result;
	}

	/**
	 * The types a value is expected to have: ComponentOptions for the export of a single-file
	 * component, the parameter type of the call or constructor it is an argument of, the type of
	 * the member it is the value of in an object literal of an expected type, or the @type of the
	 * declaration it initializes.
	 * 
	 * @return the type names, each with the allowed values of the member that gives it
	 */
	public static Map<String, List<ValueElement>> getLiteralPropertyType(JSNode literal, JSCurrentNodeTypeInferrer inferrer, Index index,
			JSIndexQueryHelper helper) {
		Map<String, List<ValueElement>> result = new LinkedHashMap<String, List<ValueElement>>();
		IParseNode parent = literal.getParent();
		List<String> types = new ArrayList<String>();
		if (parent instanceof JSExportDeclarationNode && ((JSParseRootNode) literal.getRootNode()).isSFC()) {
			types.add("ComponentOptions");
		} else if (parent instanceof JSArgumentsNode && parent.getParent() instanceof JSConstructNode) {
			String name = ((JSConstructNode) parent.getParent()).getExpression().toString();
			for (PropertyElement constructor : helper.getGlobals(index, inferrer.getProject(), null, name)) {
				if (constructor instanceof FunctionElement && ((FunctionElement) constructor).getParameters().size() > literal.getIndex()) {
					types.addAll(((FunctionElement) constructor).getParameters().get(literal.getIndex()).getTypes());
				}
			}
		} else if (parent instanceof JSArgumentsNode && parent.getParent() instanceof JSInvokeNode) {
			JSScope scope = getScopeAtOffset(parent, parent.getStartingOffset());
			for (TypeElement type : inferrer.getArgumentTypes((JSInvokeNode) parent.getParent(), literal.getIndex(), scope)) {
				types.add(type.getName());
			}
		} else if (parent instanceof JSNameValuePairNode && parent.getParent() instanceof JSObjectNode) {
			JSNode key = ((JSNameValuePairNode) parent).getName();
			String name = key instanceof JSMethodNode ? ((JSMethodNode) key).getMethodName() : JSObjectNode.keyOf(key);
			for (String objectType : getLiteralPropertyType((JSNode) parent.getParent(), inferrer, index, helper).keySet()) {
				for (PropertyElement member : helper.getTypeMembers(index, objectType, name)) {
					for (String type : member.getTypeNames()) {
						result.computeIfAbsent(type, k -> new ArrayList<ValueElement>()).addAll(member.getValues());
					}
				}
			}
		} else if (parent instanceof JSDeclarationNode) {
			for (TypeElement type : getDeclarationType((JSDeclarationNode) parent, inferrer.getProject(), inferrer.getDocument())) {
				types.add(type.getName());
			}
		}
		for (String type : types) {
			result.putIfAbsent(type, new ArrayList<ValueElement>());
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
	 * @return what the file exports: the value of export default, each exported declaration, or
	 *         what module.exports is given; none when it cannot be read
	 */
	public static List<IParseNode> getExportObjects(URI file) {
		List<IParseNode> result = new ArrayList<IParseNode>();
		IParseNode root;
		try {
			root = ParserPoolFactory.parse(ParserPoolFactory.JS, FileUtils.readFileToString(new File(file), "iso8859-1")).getRootNode();
		} catch (IOException e) {
			return result;
		}
		for (IParseNode child : root) {
			if (child instanceof JSExportDeclarationNode) {
				result.add(getEqualsExpressNode(child.getFirstChild()));
			} else if (child instanceof JSAssignmentNode && "module.exports".equals(((JSAssignmentNode) child).getLeftHandSide().toString())) {
				result.add(getEqualsExpressNode(((JSAssignmentNode) child).getRightHandSide()));
			}
		}
		return result;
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
