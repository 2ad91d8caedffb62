/*
 * Double dispatch over the tree: visit(JSNode) calls the node's accept, and a node class that
 * overrides accept calls back walker.visit(this), whose static type selects the matching overload
 * here. Subclasses override the overloads they care about and call visitChildren to keep
 * descending. Node classes without an accept override skip every overload and go straight to their
 * children.
 */
package io.dcloud.editor.js.parsing.ast;

import io.dcloud.parsing.ast.IParseNode;

/**
 * Visits a JavaScript tree. Each overload visits the node's children unless a subclass does
 * otherwise; {@link #visit(JSNode)} picks the overload of the node's class.
 */
public class JSTreeWalker {

	/**
	 * Entry point for any node; the overload that runs depends on the node's runtime class through
	 * accept, not on the static type passed in.
	 */
	public void visit(JSNode node) {
		node.accept(this);
	}

	/**
	 * A method is visited as the function it is.
	 */
	public void visit(JSMethodNode node) {
		// The cast makes Java pick the JSFunctionNode overload, so a subclass overriding only that
		// one also handles class and object methods.
		visit((JSFunctionNode) node);
	}

	public void visit(JSParseRootNode node) {
		visitChildren(node);
	}

	public void visit(JSGetPropertyNode node) {
		visitChildren(node);
	}

	public void visit(JSGetElementNode node) {
		visitChildren(node);
	}

	public void visit(JSConditionalNode node) {
		visitChildren(node);
	}

	public void visit(JSConstructNode node) {
		visitChildren(node);
	}

	public void visit(JSInvokeNode node) {
		visitChildren(node);
	}

	public void visit(JSArgumentsNode node) {
		visitChildren(node);
	}

	public void visit(JSFunctionNode node) {
		visitChildren(node);
	}

	public void visit(JSArrowFunctionNode node) {
		visitChildren(node);
	}

	public void visit(JSClassNode node) {
		visitChildren(node);
	}

	public void visit(JSObjectNode node) {
		visitChildren(node);
	}

	public void visit(JSImportDeclarationNode node) {
		visitChildren(node);
	}

	public void visit(JSImportSpecifierNode node) {
		visitChildren(node);
	}

	public void visit(JSThisNode node) {
		visitChildren(node);
	}

	public void visit(JSIdentifierNode node) {
		visitChildren(node);
	}

	public void visit(JSReturnNode node) {
		visitChildren(node);
	}

	public void visit(JSStringNode node) {
		visitChildren(node);
	}

	public void visit(JSNumberNode node) {
		visitChildren(node);
	}

	public void visit(JSTrueNode node) {
		visitChildren(node);
	}

	public void visit(JSArrayNode node) {
		visitChildren(node);
	}

	public void visit(JSAssignmentNode node) {
		visitChildren(node);
	}

	public void visit(JSGroupNode node) {
		visitChildren(node);
	}

	public void visit(JSDeclarationNode node) {
		visitChildren(node);
	}

	/**
	 * Each child goes back through visit(JSNode) so it dispatches on its own class; the cast
	 * assumes every child is a JSNode.
	 */
	protected void visitChildren(JSNode node) {
		for (IParseNode child : node) {
			visit((JSNode) child);
		}
	}
}
