package io.dcloud.parsing.util;

import io.dcloud.parsing.ast.IParseNode;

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
	 * Walks the tree below the root, depth first; the root itself is not visited.
	 */
	public static void treeApply(IParseNode root, IASTVisitor visitor) {
		for (IParseNode child : root.getChildren()) {
			if (visitor.enterNode(child)) {
				treeApply(child, visitor);
			}
			visitor.exitNode(child);
		}
	}
}
