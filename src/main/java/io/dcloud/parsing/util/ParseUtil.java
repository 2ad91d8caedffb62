package io.dcloud.parsing.util;

import io.dcloud.core.IFilter;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.ast.ParseNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParseUtil {

	/**
	 * Visits a node on the way down and on the way back up.
	 */
	public interface IASTVisitor {

		/**
		 * @return false to skip the node's children
		 */
		boolean enterNode(IParseNode node);

		boolean exitNode(IParseNode node);
	}

	/**
	 * Walks the tree below the root, depth first; the root itself is not visited. The comments of
	 * a root follow its children.
	 */
	public static void treeApply(IParseNode root, IASTVisitor visitor) {
		for (IParseNode child : children(root)) {
			if (visitor.enterNode(child)) {
				treeApply(child, visitor);
			}
			visitor.exitNode(child);
		}
	}

	/**
	 * Offers the nodes below the root to the filter, parents before their children, and the root
	 * itself first when includeRoot is true; a node the filter does not include is not descended.
	 */
	public static void treeApply(IParseNode root, IFilter<IParseNode> filter, boolean includeRoot) {
		if (includeRoot && !filter.include(root)) {
			return;
		}
		for (IParseNode child : children(root)) {
			treeApply(child, filter, true);
		}
	}

	/**
	 * Moves the node and everything below it by offset characters.
	 */
	public static void addOffset(IParseNode node, int offset, boolean includeComments) {
		ParseNode parseNode = (ParseNode) node;
		parseNode.setLocation(parseNode.getStartingOffset() + offset, parseNode.getEndingOffset() + offset);
		for (IParseNode child : includeComments ? children(node) : Arrays.asList(node.getChildren())) {
			addOffset(child, offset, includeComments);
		}
	}

	private static List<IParseNode> children(IParseNode node) {
		List<IParseNode> result = new ArrayList<IParseNode>(Arrays.asList(node.getChildren()));
		if (node instanceof IParseRootNode) {
			result.addAll(Arrays.asList(((IParseRootNode) node).getCommentNodes()));
		}
		return result;
	}
}
