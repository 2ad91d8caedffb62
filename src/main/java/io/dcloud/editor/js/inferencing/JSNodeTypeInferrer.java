package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSConditionalNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSGroupNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSNumberNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;
import io.dcloud.editor.js.parsing.ast.JSTrueNode;
import io.dcloud.editor.js.parsing.lexer.JSTokenType;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Infers the types of the expression it visits, T being a type element or a type name. Literals,
 * operators, assignments, groups, conditionals, declarations and returns are typed here; names,
 * members, calls and functions by the subclasses, which look them up in the scope and the index.
 */
public abstract class JSNodeTypeInferrer<T> extends JSTreeWalker {

	protected JSScope _scope;
	protected JSIndexQueryHelper _queryHelper;
	private final Project fProject;
	private final TextDocument fDocument;

	public JSNodeTypeInferrer(JSScope scope, Project project, TextDocument document, JSIndexQueryHelper queryHelper) {
		_scope = scope;
		fProject = project;
		fDocument = document;
		_queryHelper = queryHelper;
	}

	public Project getProject() {
		return fProject;
	}

	public TextDocument getDocument() {
		return fDocument;
	}

	public Index getIndex() {
		return fProject == null ? null : fProject.getIndex();
	}

	protected String getFileName() {
		return fDocument == null ? null : fDocument.getFileName();
	}

	/**
	 * @return the innermost scope of the program at the offset
	 */
	protected JSScope getActiveScope(int offset) {
		return _scope.getRootScope().getScopeAtOffset(offset);
	}

	public List<T> getTypes(IParseNode node) {
		return getTypes(node, _scope);
	}

	protected abstract void addType(T type);

	/**
	 * Adds the types of the node, inferred by this inferrer.
	 */
	protected abstract void addTypes(IParseNode node);

	protected abstract void addTypes(List<String> types);

	protected abstract void addParameterTypes(JSIdentifierNode node);

	public abstract List<T> getTypes();

	public abstract List<T> getTypes(IParseNode node, JSScope scope);

	public abstract List<String> getTypeNames(IParseNode node);

	public abstract List<String> getTypeNames();

	/**
	 * @return the types of the argument at the index as the callee's parameter declares them
	 */
	public abstract List<T> getArgumentTypes(JSInvokeNode node, int index, JSScope scope);

	protected abstract JSNodeTypeInferrer<T> createNodeTypeInferrer(JSScope scope, Project project, TextDocument document,
			JSIndexQueryHelper queryHelper);

	protected abstract JSSymbolTypeInferrer<T> createSymbolTypeInferrer(JSScope scope, Project project, TextDocument document);

	public abstract T getGenericArrayType(T type);

	protected abstract T getGenericType(String typeName);

	protected abstract String getTypeName(T type);

	/**
	 * @return the type of a function that the call's arguments fit
	 */
	public abstract Collection<T> getFunctionTypes(JSInvokeNode node, JSScope scope);

	private void addTypeName(String typeName) {
		addType(getGenericType(typeName));
	}

	@Override
	public void visit(JSStringNode node) {
		addTypeName("String");
	}

	@Override
	public void visit(JSNumberNode node) {
		addTypeName("Number");
	}

	@Override
	public void visit(JSTrueNode node) {
		addTypeName("Boolean");
	}

	/**
	 * An array of the types of its first element, or a bare Array.
	 */
	@Override
	public void visit(JSArrayNode node) {
		List<T> types = node.hasChildren() ? getTypes(node.getFirstChild()) : null;
		if (types == null || types.isEmpty()) {
			addTypeName("Array");
		}
		for (T type : types == null ? Collections.<T> emptyList() : types) {
			addType(getGenericArrayType(type));
		}
	}

	@Override
	public void visit(JSAssignmentNode node) {
		addTypes(node.getRightHandSide());
	}

	@Override
	public void visit(JSGroupNode node) {
		addTypes(node.getFirstChild());
	}

	@Override
	public void visit(JSConditionalNode node) {
		addTypes(node.getTrueExpression());
		addTypes(node.getFalseExpression());
	}

	@Override
	public void visit(JSDeclarationNode node) {
		addTypes(node.getChild(1));
	}

	@Override
	public void visit(JSReturnNode node) {
		addTypes(node.getExpression());
	}

	/**
	 * Nodes of no class of their own: false, regular expressions, templates, operators and the
	 * comma expression; nothing for the others.
	 */
	@Override
	protected void visitChildren(JSNode node) {
		int type = node.getNodeType();
		if (type == JSNodeTypes.FALSE) {
			addTypeName("Boolean");
		} else if (type == JSNodeTypes.REGEX) {
			addTypeName("RegExp");
		} else if (type == JSNodeTypes.TEMPLATE) {
			addTypeName("String");
		} else if (type == JSNodeTypes.COMMA) {
			addTypes(node.getLastChild());
		} else if (type >= JSNodeTypes.BINARY) {
			JSTokenType operator = JSTokenType.get((short) (type % JSNodeTypes.BINARY));
			visitOperator(node, type < JSNodeTypes.UNARY || type >= JSNodeTypes.COMPOUND_ASSIGN, operator);
		}
	}

	private void visitOperator(JSNode node, boolean binary, JSTokenType operator) {
		switch (operator) {
		case AMPERSAND_AMPERSAND:
		case PIPE_PIPE:
		case QUESTION_QUESTION:
			addTypes(node.getFirstChild());
			addTypes(node.getLastChild());
			break;
		case PLUS:
		case PLUS_EQUAL:
			boolean string = !binary || getTypeNames(node.getFirstChild()).contains("String")
					|| getTypeNames(node.getLastChild()).contains("String");
			addTypeName(binary && string ? "String" : "Number");
			break;
		case TYPEOF:
			addTypeName("String");
			break;
		case VOID:
			break;
		case EXCLAMATION:
		case DELETE:
		case INSTANCEOF:
		case IN:
			addTypeName("Boolean");
			break;
		default:
			addTypeName(operator.getPrecedence() == 7 || operator.getPrecedence() == 8 ? "Boolean" : "Number");
		}
	}
}
