package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNode;

/**
 * Turns symbols of a scope into members: a function value gives a function member, other values
 * the types inferred for them, and a symbol with properties a type of its own, named by its dotted
 * name, holding them. Inferred type names are kept on the symbol until the scope is reset.
 */
public abstract class JSSymbolTypeInferrer<T> {

	protected final JSScope _activeScope;
	private final Project fProject;
	private final TextDocument fDocument;
	private int fDepth;

	public JSSymbolTypeInferrer(JSScope scope, Project project, TextDocument document) {
		_activeScope = scope;
		fProject = project;
		fDocument = document;
	}

	public Project getProject() {
		return fProject;
	}

	public TextDocument getDocument() {
		return fDocument;
	}

	protected abstract JSNodeTypeInferrer<T> createNodeTypeInferrer(JSScope scope, Project project, TextDocument document);

	/**
	 * Takes a type inferred for a value of the symbol.
	 * 
	 * @param nested
	 *            the symbol is a property of the one asked for
	 */
	protected void addInferredType(JSPropertyCollection symbol, T type, boolean nested) {
	}

	/**
	 * Takes the type made for the properties of the symbol.
	 */
	protected abstract void addSubType(JSPropertyCollection symbol, TypeElement type, boolean nested);

	/**
	 * @return the property of the parent, or for the scope's own table the symbol seen from the
	 *         scope; null for a null parent
	 */
	public JSPropertyCollection getSymbolProperty(JSPropertyCollection parent, String name) {
		if (parent == null) {
			return null;
		}
		return parent == _activeScope.getObject() ? _activeScope.getSymbol(name) : parent.getProperty(name);
	}

	public PropertyElement getSymbolPropertyElement(String name) {
		return getSymbolPropertyElement(_activeScope.getObject(), name);
	}

	/**
	 * @return the member for the symbol, or null when there is none
	 */
	public PropertyElement getSymbolPropertyElement(JSPropertyCollection parent, String name) {
		JSPropertyCollection property = getSymbolProperty(parent, name);
		return property == null ? null : createPropertyElement(property, name);
	}

	private PropertyElement createPropertyElement(JSPropertyCollection property, String name) {
		PropertyElement element = JSTypeUtil.createElement(name, property.getValues(), fProject, fDocument);
		if (element instanceof FunctionElement) {
			return element;
		}
		if (property.hasProperties()) {
			element.getTypes().clear();
		}
		if (!property.isVisited()) {
			property.setVisited(true);
			for (JSNode value : property.getValues()) {
				JSNodeTypeInferrer<T> inferrer = createNodeTypeInferrer(getScope(value.getStartingOffset()), fProject, fDocument);
				for (T type : inferrer.getTypes(value)) {
					property.addType(inferrer.getTypeName(type));
					addInferredType(property, type, fDepth > 0);
				}
			}
			if (property.hasProperties()) {
				TypeElement type = JSTypeUtil.createEmptyType(property.getQualifiedName());
				fDepth++;
				for (String propertyName : property.getPropertyNames()) {
					type.addProperty(createPropertyElement(property.getProperty(propertyName), propertyName));
				}
				fDepth--;
				property.addType(type.getName());
				addSubType(property, type, fDepth > 0);
			}
		}
		for (String type : property.getTypeNames()) {
			if (!property.hasProperties() || !"Object".equals(type) && !"ObjectLiteral".equals(type)) {
				element.addType(type);
			}
		}
		return element;
	}

	private JSScope getScope(int offset) {
		return _activeScope.getRootScope().getScopeAtOffset(offset);
	}

	/**
	 * @return the type of a class: its methods, the static ones as class members, its constructor
	 *         also as a constructor function, the members its constructor assigns to this, and its
	 *         parent class
	 */
	public TypeElement getClassType(JSPropertyCollection property, JSNode classNode) {
		JSClassNode node = (JSClassNode) classNode;
		TypeElement type = JSTypeUtil.createEmptyType(property.getName());
		if (node.getExtendsNode() != null) {
			type.addParentType(node.getExtendsNode().getExtends().toString());
		}
		for (JSMethodNode method : node.getMethods()) {
			FunctionElement function = JSTypeUtil.processFunctionNode(method, fProject, fDocument);
			if ("constructor".equals(function.getName())) {
				function.setName(type.getName());
				function.setIsConstructor(true);
				function.addReturnType(type.getName());
				JSScope body = getScope(method.getBody().getStartingOffset());
				JSPropertyCollection members = body.getLocalSymbol("this");
				for (String name : members == null ? new String[0] : members.getPropertyNames().toArray(new String[0])) {
					type.addProperty(createPropertyElement(members.getProperty(name), name));
				}
			} else {
				function.setIsClassProperty(method.toString().startsWith("static"));
			}
			type.addProperty(function);
		}
		return type;
	}
}
