/*
 * Infers type names as plain strings by walking an expression with the base class's literal and
 * operator rules, plus its own cases for functions, object literals and constructor calls. Nested
 * nodes are typed by accepting this same inferrer, so their types gather in one list, each name
 * once. Asking for another node's types builds a fresh inferrer, so that result never mixes into
 * this list. No symbols or index are consulted, calls give no argument types, and a type is its
 * own name.
 */
package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Infers type names from the kinds of expressions alone, without symbols or the index: literals,
 * operators, functions, object literals and new X giving X.
 */
public class JSSimpleNodeTypeInferrer extends JSNodeTypeInferrer<String> {

	/**
	 * Types found so far, in visiting order and without repeats; getTypes and getTypeNames hand
	 * out this list itself, not a copy.
	 */
	private final List<String> fTypes = new ArrayList<String>();

	public JSSimpleNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
		super(scope, project, document, null);
	}

	@Override
	protected void addType(String type) {
		if (type != null && !fTypes.contains(type)) {
			fTypes.add(type);
		}
	}

	@Override
	protected void addTypes(IParseNode node) {
		// A null or non-JS node adds nothing, since instanceof is false for both.
		if (node instanceof JSNode) {
			((JSNode) node).accept(this);
		}
	}

	@Override
	protected void addTypes(List<String> types) {
		for (String type : types) {
			addType(type);
		}
	}

	/**
	 * Parameters add no types here, as no symbols are looked up.
	 */
	@Override
	protected void addParameterTypes(JSIdentifierNode node) {
	}

	@Override
	public List<String> getTypes() {
		return fTypes;
	}

	@Override
	public List<String> getTypes(IParseNode node, JSScope scope) {
		// A separate inferrer keeps this result out of fTypes; the base PLUS rule asks for both
		// operands' names this way, and only its own String or Number lands here.
		JSSimpleNodeTypeInferrer inferrer = new JSSimpleNodeTypeInferrer(scope, getProject(), getDocument());
		inferrer.addTypes(node);
		return inferrer.getTypes();
	}

	@Override
	public List<String> getTypeNames(IParseNode node) {
		return getTypes(node);
	}

	@Override
	public List<String> getTypeNames() {
		return fTypes;
	}

	@Override
	public List<String> getArgumentTypes(JSInvokeNode node, int index, JSScope scope) {
		return Collections.emptyList();
	}

	@Override
	protected JSNodeTypeInferrer<String> createNodeTypeInferrer(JSScope scope, Project project, TextDocument document,
			JSIndexQueryHelper queryHelper) {
		return new JSSimpleNodeTypeInferrer(scope, project, document);
	}

	/**
	 * @return null: symbols are not looked up
	 */
	@Override
	protected JSSymbolTypeInferrer<String> createSymbolTypeInferrer(JSScope scope, Project project, TextDocument document) {
		return null;
	}

	@Override
	public String getGenericArrayType(String type) {
		return JSTypeUtil.createGenericArrayType(type);
	}

	@Override
	protected String getGenericType(String typeName) {
		return typeName;
	}

	@Override
	protected String getTypeName(String type) {
		return type;
	}

	@Override
	public Collection<String> getFunctionTypes(JSInvokeNode node, JSScope scope) {
		// Every call gets a bare Function, whatever its arguments.
		return Collections.singletonList("Function");
	}

	@Override
	public void visit(JSFunctionNode node) {
		addType("Function");
	}

	@Override
	public void visit(JSArrowFunctionNode node) {
		addType("Function");
	}

	@Override
	public void visit(JSObjectNode node) {
		addType("Object");
	}

	@Override
	public void visit(JSConstructNode node) {
		// The type is the callee expression's text as its toString renders it, so new Foo() names
		// Foo.
		addType(node.getExpression().toString());
	}
}
