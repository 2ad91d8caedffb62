package io.dcloud.parsing.ast;

/**
 * The root of a parse tree.
 */
public interface IParseRootNode extends IParseNode {

	/**
	 * @return the comments of the source, which are not among the children
	 */
	default IParseNode[] getCommentNodes() {
		return new IParseNode[0];
	}
}
