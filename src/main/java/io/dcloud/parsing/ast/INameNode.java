package io.dcloud.parsing.ast;

/**
 * The name a node declares or refers to.
 */
public interface INameNode {

	String getName();
}
