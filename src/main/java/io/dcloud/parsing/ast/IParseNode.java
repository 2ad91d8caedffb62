package io.dcloud.parsing.ast;

import io.dcloud.parsing.lexer.IRange;

/**
 * A node of a parse tree, covering a range of its document.
 */
public interface IParseNode extends IRange {

	IParseNode[] getChildren();

	boolean hasChildren();

	IParseNode getParent();
}
