/*
 * Keeps each node's children in insertion order along with a parent link, so a tree built through
 * addChild can be walked down, searched by offset and climbed back to a root. Positions live in
 * the start and end fields inherited from the symbol, so setLocation is the only way a node moves,
 * and both the length and the containment test count the end offset as part of the node.
 */
package io.dcloud.parsing.ast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import beaver.Symbol;

/**
 * The node base of every language: the symbol id is the node type, start and end are character
 * offsets with an inclusive end, and a leaf keeps its text as the symbol value.
 */
public class ParseNode extends Symbol implements IParseNode {

	private final List<IParseNode> fChildren = new ArrayList<IParseNode>();
	private IParseNode fParent;

	public ParseNode(short nodeType, Object value) {
		super(nodeType, value);
	}

	public void setLocation(int start, int end) {
		this.start = start;
		this.end = end;
	}

	@Override
	public int getStartingOffset() {
		return start;
	}

	@Override
	public int getEndingOffset() {
		return end;
	}

	@Override
	public int getLength() {
		// A node with start 4 and end 6 covers offsets 4, 5 and 6, so its length is 6 - 4 + 1 = 3.
		return end - start + 1;
	}

	@Override
	public IParseNode[] getChildren() {
		// The returned array is new on each call, so changing it leaves the child list as it was.
		return fChildren.toArray(new IParseNode[fChildren.size()]);
	}

	@Override
	public IParseNode getChild(int index) {
		return index >= 0 && index < fChildren.size() ? fChildren.get(index) : null;
	}

	@Override
	public int getChildCount() {
		return fChildren.size();
	}

	@Override
	public IParseNode getFirstChild() {
		return getChild(0);
	}

	@Override
	public IParseNode getLastChild() {
		// With no children this asks for index -1, which getChild answers with null.
		return getChild(fChildren.size() - 1);
	}

	@Override
	public boolean hasChildren() {
		return !fChildren.isEmpty();
	}

	@Override
	public Iterator<IParseNode> iterator() {
		return fChildren.iterator();
	}

	@Override
	public IParseNode getParent() {
		return fParent;
	}

	@Override
	public void setParent(IParseNode parent) {
		fParent = parent;
	}

	@Override
	public void addChild(IParseNode child) {
		fChildren.add(child);
		// The parent link is set only here, so a node that was never added answers null to
		// getParent and -1 to getIndex.
		child.setParent(this);
	}

	@Override
	public IParseNode getRootNode() {
		IParseNode node = this;
		// The walk stops at the first root found on the way up; when no root lies above, it ends
		// at the topmost node.
		while (!(node instanceof IParseRootNode) && node.getParent() != null) {
			node = node.getParent();
		}
		return node;
	}

	@Override
	public short getNodeType() {
		return id;
	}

	@Override
	public int getIndex() {
		return fParent == null ? -1 : fParent.getChildIndex(this);
	}

	@Override
	public int getChildIndex(IParseNode child) {
		return fChildren.indexOf(child);
	}

	@Override
	public IParseNode getNodeAtOffset(int offset) {
		if (!contains(offset)) {
			return null;
		}
		for (IParseNode child : fChildren) {
			// Children are tried in order and the first one holding the offset wins, so of two
			// overlapping siblings the earlier one is chosen.
			IParseNode node = child.getNodeAtOffset(offset);
			if (node != null) {
				return node;
			}
		}
		return this;
	}

	@Override
	public boolean contains(int offset) {
		return start <= offset && offset <= end;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public String getText() {
		// The text falls back to toString, and getNameNode reads its name through this method.
		return toString();
	}

	@Override
	public IParseNodeAttribute[] getAttributes() {
		return new IParseNodeAttribute[0];
	}

	@Override
	public INameNode getNameNode() {
		return this::getText;
	}
}
