package io.dcloud.parsing.ast;

/**
 * The root of a parse tree.
 */
public interface IParseRootNode extends IParseNode {
}
