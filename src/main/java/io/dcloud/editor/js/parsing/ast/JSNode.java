package io.dcloud.editor.js.parsing.ast;

import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.ast.ParseNode;

import beaver.Symbol;

/**
 * A node of a JavaScript tree. A leaf prints as its token text, any other node as the source
 * text it covers.
 */
public class JSNode extends ParseNode {

	private DocumentationBlock fDocumentation;

	/**
	 * A node over the children, spanning from the first to the last of them.
	 */
	public JSNode(short nodeType, JSNode... children) {
		super(nodeType, null);
		for (JSNode child : children) {
			addChild(child);
		}
		if (children.length > 0) {
			setLocation(children[0].getStart(), children[children.length - 1].getEnd());
		}
	}

	/**
	 * A leaf holding the token's text and range.
	 */
	public JSNode(Symbol token, short nodeType) {
		super(nodeType, token.value);
		setLocation(token.getStart(), token.getEnd());
	}

	public DocumentationBlock getDocumentation() {
		return fDocumentation;
	}

	public void setDocumentation(DocumentationBlock documentation) {
		fDocumentation = documentation;
	}

	/**
	 * @return this node or the ancestor of it that is a statement of a block or of the root
	 */
	public IParseNode getContainingStatementNode() {
		IParseNode node = this;
		while (node.getParent() != null && !(node.getParent() instanceof JSStatementsNode)
				&& !(node.getParent() instanceof IParseRootNode)) {
			node = node.getParent();
		}
		return node;
	}

	/**
	 * Lets the walker visit this node through its overload for the node's class; nodes without
	 * one have their children visited.
	 */
	public void accept(JSTreeWalker walker) {
		walker.visitChildren(this);
	}

	protected JSNode child(int index) {
		return (JSNode) getChild(index);
	}

	@Override
	public String toString() {
		if (value != null) {
			return value.toString();
		}
		IParseNode root = getRootNode();
		return root instanceof JSParseRootNode ? ((JSParseRootNode) root).getSource(start, end) : "";
	}
}
