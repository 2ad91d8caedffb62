/*
 * Builds the scope tree of a parsed program in one walk, then settles what needs the whole tree.
 * collect starts with a root scope, and each function or arrow body pushes a child scope while it
 * is walked, so fScope is always the scope of the code being visited. Calls of bare names and
 * named functions are recorded with their scope during the walk and resolved afterwards, since a
 * name may be bound later in the text than it is used. A function becomes a program type only if
 * its body assigned to this or its global symbol got a prototype property.
 */
package io.dcloud.editor.js.inferencing;

import io.dcloud.build.util.BuildHelper;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportClauseNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSImportSpecifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNamedImportsNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStatementsNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the scopes of a tree: declarations, functions, classes, parameters, imports and catch
 * names bind symbols; assignments add values, and to property chains such as a.b or this.x
 * properties; object literals give their members to the symbol they are assigned to. A named
 * function whose body assigns this.x, or whose prototype is assigned, is a type of the program.
 */
public class JSSymbolCollector extends JSTreeWalker {

	private final JSScope fGlobals = new JSScope();
	private final boolean fDelay;
	private JSScope fScope = fGlobals;
	/**
	 * Running count of visited declarations and functions, passed to the build helper on each
	 * pause.
	 */
	private int fCount;
	/**
	 * Each entry is the scope of the call, the called name and the call node.
	 */
	private final List<Object[]> fCalls = new ArrayList<Object[]>();
	/**
	 * Each entry is a candidate type name and the scope of its function body.
	 */
	private final List<Object[]> fConstructors = new ArrayList<Object[]>();

	private JSSymbolCollector(boolean delay) {
		fDelay = delay;
	}

	/**
	 * @param delay
	 *            pause now and then, as background builds do
	 */
	public static JSScope collect(JSParseRootNode root, boolean delay) {
		JSSymbolCollector collector = new JSSymbolCollector(delay);
		collector.fGlobals.setRange(root);
		// The top-level statements are walked with fGlobals as the current scope.
		collector.visitChildren(root);
		for (Object[] call : collector.fCalls) {
			// Looked up from the scope where the call was made, so an inner binding hides an outer
			// one; calls of names never bound are dropped.
			JSPropertyCollection symbol = ((JSScope) call[0]).getSymbol((String) call[1]);
			if (symbol != null) {
				symbol.addCall((JSInvokeNode) call[2]);
			}
		}
		for (Object[] constructor : collector.fConstructors) {
			JSScope body = (JSScope) constructor[1];
			JSPropertyCollection symbol = collector.fGlobals.getSymbol((String) constructor[0]);
			// For example function Foo(){ this.x = 1 } leaves a "this" symbol in its body scope,
			// and Foo.prototype.bar = f gives Foo a prototype property; either makes Foo a type.
			if (body.hasLocalSymbol("this") || symbol != null && symbol.hasProperty("prototype")) {
				// addProperty makes the body's "this" collection when only the prototype case
				// held, so the type may start with no members.
				collector.fGlobals.getTypes().addType((String) constructor[0], body.getObject().addProperty("this"));
			}
		}
		return collector.fGlobals;
	}

	@Override
	public void visit(JSDeclarationNode node) {
		pause();
		JSNode name = node.getIdentifier();
		JSNode value = (JSNode) node.getChild(1);
		// An empty initializer counts as none, so a bare let x binds no value.
		if (value != null && value.isEmpty()) {
			value = null;
		}
		if (name instanceof JSIdentifierNode) {
			// The symbol is made in the current scope even when there is no value.
			bind(fScope.getObject().addProperty(name.getText()), value);
		} else {
			declarePattern(name);
		}
		if (value != null) {
			visit(value);
		}
	}

	/**
	 * A two-child name-value pair binds only its last child, so { a: b } declares b, not a; other
	 * nodes are searched child by child, so [x, y] declares x and y.
	 */
	private void declarePattern(IParseNode node) {
		if (node instanceof JSIdentifierNode) {
			fScope.getObject().addProperty(node.getText());
		} else if (node instanceof JSNameValuePairNode && node.getChildCount() == 2) {
			declarePattern(node.getLastChild());
		} else {
			for (IParseNode child : node) {
				declarePattern(child);
			}
		}
	}

	@Override
	public void visit(JSFunctionNode node) {
		pause();
		JSNode name = node.getName();
		IParseNode parent = node.getParent();
		// Method nodes never bind a name of their own.
		boolean named = name instanceof JSIdentifierNode && !(node instanceof JSMethodNode);
		// Only a function standing as a statement binds its name in the enclosing scope; a named
		// function expression does not.
		if (named && (parent instanceof JSParseRootNode || parent instanceof JSStatementsNode || parent instanceof JSExportDeclarationNode)) {
			fScope.addSymbol(name.getText(), node);
		}
		JSScope body = enter(node.getBody(), node.getParameters());
		// The candidate type name is the function's own name, else the text of the assignment
		// target such as a.b, else the declared variable's name.
		String typeName = named ? name.getText()
				: parent instanceof JSAssignmentNode ? ((JSAssignmentNode) parent).getLeftHandSide().toString()
						: parent instanceof JSDeclarationNode ? ((JSDeclarationNode) parent).getIdentifier().getText() : null;
		if (typeName != null && !(node instanceof JSMethodNode)) {
			fConstructors.add(new Object[] { typeName, body });
		}
	}

	@Override
	public void visit(JSArrowFunctionNode node) {
		enter((JSNode) node.getLastChild(), (JSNode) node.getFirstChild());
	}

	private JSScope enter(JSNode body, JSNode parameters) {
		JSScope scope = new JSScope();
		// a block still open at the end of the text holds all that follows
		scope.setRange(body instanceof JSStatementsNode && !body.toString().endsWith("}") ? new Range(body.getStartingOffset(), Integer.MAX_VALUE) : body);
		// The new scope is linked before its body is walked, so functions nested in it become its
		// children.
		fScope.addScope(scope);
		JSScope outer = fScope;
		fScope = scope;
		if (parameters instanceof JSIdentifierNode) {
			scope.addSymbol(parameters.getText(), parameters);
		} else if (parameters instanceof JSParametersNode) {
			for (IParseNode parameter : parameters) {
				// A parameter with a default value or other wrapper is read through its first
				// child; one whose first child is not an identifier binds nothing.
				IParseNode identifier = parameter instanceof JSIdentifierNode ? parameter : parameter.getFirstChild();
				if (identifier instanceof JSIdentifierNode) {
					scope.addSymbol(identifier.getText(), (JSNode) identifier);
				}
			}
		}
		// An arrow with an expression body visits that expression; the check against parameters
		// skips an arrow whose first and last child are the same node.
		if (body instanceof JSStatementsNode) {
			visitChildren(body);
		} else if (body != null && body != parameters) {
			visit(body);
		}
		// The enclosing scope is restored so code after the function binds into it again.
		fScope = outer;
		return scope;
	}

	@Override
	public void visit(JSClassNode node) {
		if (node.getFirstChild() instanceof JSIdentifierNode) {
			fScope.addSymbol(node.getFirstChild().getText(), node);
		}
		visitChildren(node);
	}

	@Override
	public void visit(JSAssignmentNode node) {
		JSNode rhs = node.getRightHandSide();
		// The target is resolved before either side is walked; a plain name not bound anywhere
		// becomes a global symbol.
		bind(property(node.getLeftHandSide()), rhs);
		visit(node.getLeftHandSide());
		visit(rhs);
	}

	/**
	 * @return the symbol or property an assignment target names, an undeclared symbol being made
	 *         a global one; null for other targets
	 */
	private JSPropertyCollection property(IParseNode node) {
		if (node instanceof JSIdentifierNode) {
			JSPropertyCollection symbol = fScope.getSymbol(node.getText());
			return symbol != null ? symbol : fGlobals.getObject().addProperty(node.getText());
		}
		if (node instanceof JSThisNode) {
			return fScope.getObject().addProperty("this");
		}
		if (node instanceof JSGetPropertyNode) {
			JSPropertyCollection owner = property(((JSGetPropertyNode) node).getLeftHandSide());
			// A chain is built from its leftmost part, so this.a.b = 1 makes "this", then a under
			// it, then b.
			return owner == null ? null : owner.addProperty(((JSGetPropertyNode) node).getRightHandSide().getText());
		}
		return null;
	}

	private static void bind(JSPropertyCollection symbol, JSNode value) {
		if (symbol == null || value == null) {
			return;
		}
		symbol.addValue(value);
		// Each member of an object literal becomes a property, recursively, so a = { b: { c: 1 } }
		// gives a.b.c; a pair with no value binds its key node.
		if (value instanceof JSObjectNode) {
			for (IParseNode member : value) {
				if (member instanceof JSNameValuePairNode) {
					JSNameValuePairNode pair = (JSNameValuePairNode) member;
					JSNode key = pair.getName();
					bind(symbol.addProperty(key instanceof JSMethodNode ? ((JSMethodNode) key).getMethodName() : JSObjectNode.keyOf(key)),
							pair.getValue() == null ? key : pair.getValue());
				}
			}
		}
	}

	@Override
	public void visit(JSInvokeNode node) {
		if (node.getExpression() instanceof JSIdentifierNode) {
			// Only calls of bare names are recorded, so foo(1) is but a.foo(1) is not.
			fCalls.add(new Object[] { fScope, node.getExpression().getText(), node });
		}
		visitChildren(node);
	}

	@Override
	public void visit(JSImportDeclarationNode node) {
		for (IParseNode clause : node) {
			// Children that are not import clauses, such as the module name, bind nothing.
			for (IParseNode binding : clause instanceof JSImportClauseNode ? clause.getChildren() : new IParseNode[0]) {
				if (binding instanceof JSNamedImportsNode) {
					for (IParseNode specifier : binding) {
						// The local name is a specifier's last child, so { a as b } binds b.
						bindImport(specifier.getLastChild(), node);
					}
				} else {
					bindImport(binding instanceof JSImportSpecifierNode ? binding.getLastChild() : binding, node);
				}
			}
		}
	}

	private void bindImport(IParseNode name, JSImportDeclarationNode node) {
		if (name instanceof JSIdentifierNode) {
			fScope.addSymbol(name.getText(), node);
		}
	}

	@Override
	protected void visitChildren(JSNode node) {
		// A catch name is bound in the current scope, as catch clauses get no scope of their own
		// here.
		if (node.getNodeType() == JSNodeTypes.CATCH && node.getFirstChild() instanceof JSIdentifierNode) {
			fScope.addSymbol(node.getFirstChild().getText(), (JSNode) node.getFirstChild());
		}
		super.visitChildren(node);
	}

	private void pause() {
		if (fDelay) {
			// Pauses only for collectors made with delay set.
			BuildHelper.sleepLoop("JS_SCOPE", ++fCount);
		}
	}
}
