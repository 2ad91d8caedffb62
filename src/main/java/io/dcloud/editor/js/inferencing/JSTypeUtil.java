package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.model.EventElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ReturnTypeElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.editor.js.sdoc.model.ParamTag;
import io.dcloud.editor.js.sdoc.model.Tag;
import io.dcloud.editor.js.sdoc.model.TagType;
import io.dcloud.editor.js.sdoc.model.Type;
import io.dcloud.editor.js.sdoc.parsing.SDocParser;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Path;

/**
 * Type names and model elements: the global type, generic names such as Array&lt;T&gt;,
 * Class&lt;T&gt; and Function&lt;R&gt;, module ids, and members built from functions, doc comments
 * and object literals.
 */
public class JSTypeUtil {

	public static String getDefaultGlobalType() {
		return "Window";
	}

	/**
	 * @return the type of the globals of a file, Window for every file
	 */
	public static String getGlobalType(Project project, String fileName) {
		return getDefaultGlobalType();
	}

	public static TypeElement createGlobalType(String name) {
		return createEmptyType(name);
	}

	public static TypeElement createEmptyType(String name) {
		TypeElement type = new TypeElement();
		type.setName(name);
		return type;
	}

	public static List<TypeElement> createEmptyTypes(List<String> names) {
		List<TypeElement> types = new ArrayList<TypeElement>();
		for (String name : names) {
			types.add(createEmptyType(name));
		}
		return types;
	}

	public static String createGenericArrayType(String elementType) {
		return "Array<" + elementType + ">";
	}

	public static boolean isArrayType(String type) {
		return getArrayElementType(type) != null;
	}

	/**
	 * @return T of Array&lt;T&gt; or T[], null for other names
	 */
	public static String getArrayElementType(String type) {
		if (type == null) {
			return null;
		}
		if (type.startsWith("Array<") && type.endsWith(">")) {
			return type.substring(6, type.length() - 1);
		}
		return type.endsWith("[]") ? type.substring(0, type.length() - 2) : null;
	}

	/**
	 * @return X of Class&lt;X&gt;, otherwise the name itself
	 */
	public static String getClassType(String type) {
		return type.startsWith("Class<") && type.endsWith(">") ? type.substring(6, type.length() - 1) : type;
	}

	public static String toClassType(String type) {
		return "Class<" + type + ">";
	}

	public static String toFunctionType(String returnType) {
		return "Function<" + returnType + ">";
	}

	public static String toFunctionType(List<String> returnTypes) {
		return toFunctionType(String.join(",", returnTypes));
	}

	/**
	 * @return the return types of Function&lt;R&gt; or Function(...):R
	 */
	public static List<String> getFunctionSignatureReturnTypeNames(String type) {
		List<String> result = new ArrayList<String>();
		try {
			for (Type function : getFunction(type)) {
				if (function instanceof io.dcloud.editor.js.sdoc.model.FunctionType) {
					for (Type returnType : ((io.dcloud.editor.js.sdoc.model.FunctionType) function).getReturnTypes()) {
						result.add(returnType.getName());
					}
				}
			}
		} catch (Exception e) {
			// a name that is no type expression has no return types
		}
		return result;
	}

	/**
	 * @return the types a type expression names
	 */
	public static List<Type> getFunction(String type) throws Exception {
		return new SDocParser().parseType(type);
	}

	/**
	 * @return the name with T[] written as Array&lt;T&gt;
	 */
	public static String validateTypeName(String type) {
		type = type.trim();
		return type.endsWith("[]") ? createGenericArrayType(validateTypeName(type.substring(0, type.length() - 2))) : type;
	}

	public static boolean isPromiseGenericType(String type) {
		return type != null && type.startsWith("Promise<") && type.endsWith(">");
	}

	/**
	 * Gives "then" of Promise&lt;T&gt; a callback taking T.
	 */
	public static void applyPromiseGenericType(String type, Collection<PropertyElement> properties) {
		String valueType = type.substring(8, type.length() - 1);
		List<PropertyElement> thens = new ArrayList<PropertyElement>();
		for (PropertyElement property : properties) {
			if ("then".equals(property.getName()) && property instanceof FunctionElement) {
				FunctionElement then = new FunctionElement((FunctionElement) property);
				then.getParameters().clear();
				ParameterElement callback = new ParameterElement();
				callback.setName("callback");
				callback.addType("Function(" + valueType + ")");
				then.addParameter(callback);
				thens.add(then);
			}
		}
		properties.removeIf(property -> "then".equals(property.getName()) && property instanceof FunctionElement);
		properties.addAll(thens);
	}

	public static boolean hasType(List<TypeElement> types, String name) {
		if (types != null) {
			for (TypeElement type : types) {
				if (name.equals(type.getName())) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean hasContains(List<TypeElement> types, String name) {
		return hasType(types, name);
	}

	/**
	 * @return true when the file exists, with or without ".js"
	 */
	public static boolean isLocalModule(URI resolved) {
		if (!"file".equals(resolved.getScheme())) {
			return false;
		}
		File file = new File(resolved.getPath());
		return file.isFile() || new File(file.getPath() + ".js").isFile();
	}

	/**
	 * @return the path of the file relative to the project, without extension, such as "store/index"
	 */
	public static String getModuleId(URI projectURI, URI file) {
		URI relative = projectURI == null ? file : projectURI.relativize(file);
		return Path.fromPortableString(relative.getPath()).removeFileExtension().toPortableString();
	}

	/**
	 * @return the function as a member: its name, parameters, description and return types, the
	 *         documented ones or those of the values its return statements give
	 */
	public static FunctionElement processFunctionNode(JSFunctionNode node, Project project, TextDocument document) {
		FunctionElement function = new FunctionElement();
		function.setName(node instanceof JSMethodNode ? ((JSMethodNode) node).getMethodName() : node.getName().getText());
		function.addType("Function");
		for (IParseNode parameter : node.getParameters()) {
			IParseNode name = parameter instanceof JSIdentifierNode ? parameter : parameter.getFirstChild();
			ParameterElement element = new ParameterElement();
			element.setName(name == null ? parameter.getText() : name.getText());
			function.addParameter(element);
		}
		if (node.getDocumentation() != null) {
			applyDocumentation(function, node, node.getDocumentation());
		}
		if (function.getReturnTypeNames().isEmpty()) {
			JSSimpleNodeTypeInferrer inferrer = new JSSimpleNodeTypeInferrer(null, project, document);
			for (JSReturnNode returnNode : node.getReturnNodes()) {
				for (String type : inferrer.getTypeNames(returnNode.getExpression())) {
					function.addReturnType(type);
				}
			}
		}
		return function;
	}

	/**
	 * Takes the description, parameter types, return types and examples of a doc comment.
	 */
	public static void applyDocumentation(FunctionElement function, JSNode node, DocumentationBlock block) {
		function.setDescription(block.getText());
		for (Tag tag : block.getTags()) {
			if (tag.getType() == TagType.PARAM) {
				ParamTag param = (ParamTag) tag;
				ParameterElement element = null;
				for (ParameterElement parameter : function.getParameters()) {
					if (parameter.getName().equals(param.getName())) {
						element = parameter;
					}
				}
				if (element == null) {
					element = new ParameterElement();
					element.setName(param.getName());
					function.addParameter(element);
				}
				element.setDescription(param.getText());
				element.setUsage(param.getUsage().name().toLowerCase().replace('_', '-'));
				for (Type type : param.getTypes()) {
					element.addType(JSTypeMapper.getInstance().getMappedType(type.getName()));
				}
			} else if (tag.getType() == TagType.RETURN) {
				for (Type type : tag.getTypes()) {
					function.addReturnType(JSTypeMapper.getInstance().getMappedType(type.getName()));
				}
			} else if (tag.getType() == TagType.EXAMPLE) {
				function.getExamples().add(tag.getText());
			}
		}
	}

	/**
	 * Takes the description and @type types of the first value with a doc comment.
	 */
	public static void applyDocumentation(PropertyElement property, List<JSNode> values) {
		for (JSNode value : values) {
			DocumentationBlock block = value == null ? null : value.getDocumentation();
			if (block != null) {
				property.setDescription(block.getText());
				for (Tag tag : block.getTags(TagType.TYPE)) {
					for (Type type : tag.getTypes()) {
						applySignature(property, JSTypeMapper.getInstance().getMappedType(type.getName()));
					}
				}
				return;
			}
		}
	}

	public static void applySignature(PropertyElement property, String type) {
		property.addType(type);
	}

	/**
	 * Takes a component's doc comment: description, examples, @property tags as members and
	 * @event tags as events.
	 */
	public static void applyVueDoc(TypeElement type, DocumentationBlock block, boolean properties) {
		type.setDescription(block.getText());
		for (Tag tag : block.getTags()) {
			if (tag.getType() == TagType.EXAMPLE) {
				type.getExamples().add(tag.getText());
			} else if (tag.getType() == TagType.PROPERTY && properties) {
				ParamTag param = (ParamTag) tag;
				PropertyElement property = new PropertyElement();
				property.setName(param.getName());
				property.setDescription(param.getText());
				for (Type propertyType : param.getTypes()) {
					property.addType(JSTypeMapper.getInstance().getMappedType(propertyType.getName()));
				}
				type.addProperty(property);
			} else if (tag.getType() == TagType.EVENT) {
				String[] words = tag.getText().split("\\s+", 2);
				EventElement event = new EventElement();
				event.setName(words[0]);
				event.setDescription(words.length > 1 ? words[1] : "");
				type.getEvents().add(event);
			}
		}
	}

	/**
	 * Adds a member for each property of the collection.
	 */
	public static void applyPropertyCollection(TypeElement type, JSPropertyCollection properties, Project project, TextDocument document) {
		for (String name : properties.getPropertyNames()) {
			type.addProperty(createElement(name, properties.getProperty(name).getValues(), project, document));
		}
	}

	/**
	 * Adds a member for each property of the object literal.
	 */
	public static void applyObjectPropertiesCollection(JSObjectNode object, TypeElement type, Project project, TextDocument document) {
		JSObjectPropertiesCollector collector = new JSObjectPropertiesCollector();
		collector.visit(object);
		for (Map.Entry<String, JSNode> property : collector.getProperties().entrySet()) {
			type.addProperty(createElement(property.getKey(), Collections.singletonList(property.getValue()), project, document));
		}
	}

	/**
	 * @return a function member when a value is a function, else a member typed by the values'
	 *         literal kinds, an object literal as an inline type with its members
	 */
	static PropertyElement createElement(String name, List<JSNode> values, Project project, TextDocument document) {
		for (JSNode value : values) {
			if (value instanceof JSFunctionNode) {
				FunctionElement function = processFunctionNode((JSFunctionNode) value, project, document);
				function.setName(name);
				return function;
			}
		}
		PropertyElement property = values.stream().anyMatch(v -> v instanceof JSArrowFunctionNode) ? new FunctionElement() : new PropertyElement();
		property.setName(name);
		JSSimpleNodeTypeInferrer inferrer = new JSSimpleNodeTypeInferrer(null, project, document);
		for (JSNode value : values) {
			if (value instanceof JSObjectNode) {
				TypeElement object = createEmptyType("Object");
				applyObjectPropertiesCollection((JSObjectNode) value, object, project, document);
				ReturnTypeElement inline = new ReturnTypeElement();
				inline.setTypeElement(object);
				property.addType(inline);
			} else {
				for (String type : inferrer.getTypeNames(value)) {
					property.addType(type);
				}
			}
		}
		applyDocumentation(property, values);
		return property;
	}
}
