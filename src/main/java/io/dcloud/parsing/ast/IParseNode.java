package io.dcloud.parsing.ast;

import io.dcloud.parsing.lexer.IRange;

/**
 * A node of a parse tree, covering a range of its document; iterating it gives its children.
 */
public interface IParseNode extends IRange, Iterable<IParseNode> {

	IParseNode[] getChildren();

	/**
	 * @return null when the index is out of range
	 */
	IParseNode getChild(int index);

	int getChildCount();

	IParseNode getFirstChild();

	IParseNode getLastChild();

	boolean hasChildren();

	IParseNode getParent();

	void setParent(IParseNode parent);

	/**
	 * Appends the child and makes this node its parent.
	 */
	void addChild(IParseNode child);

	/**
	 * @return the nearest root above this node, or this node when it is a root
	 */
	IParseNode getRootNode();

	short getNodeType();

	/**
	 * @return the position of this node among its parent's children, -1 without a parent
	 */
	int getIndex();

	int getChildIndex(IParseNode child);

	/**
	 * @return the deepest node at or below this one whose range holds the offset, null if none
	 */
	IParseNode getNodeAtOffset(int offset);

	boolean contains(int offset);

	boolean isEmpty();

	String getText();

	IParseNodeAttribute[] getAttributes();

	INameNode getNameNode();
}
