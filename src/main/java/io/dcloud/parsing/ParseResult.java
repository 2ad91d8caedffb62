/*
 * Wraps the root node of one parse tree, the value each parser returns.
 */
package io.dcloud.parsing;

import io.dcloud.parsing.ast.IParseRootNode;

public class ParseResult {

	private final IParseRootNode fRootNode;

	public ParseResult(IParseRootNode rootNode) {
		fRootNode = rootNode;
	}

	public IParseRootNode getRootNode() {
		return fRootNode;
	}
}
