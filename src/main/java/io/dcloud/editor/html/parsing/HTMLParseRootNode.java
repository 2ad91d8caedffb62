package io.dcloud.editor.html.parsing;

import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.ast.ParseNode;

/**
 * The root of an HTML tree: the top-level elements and text.
 */
public class HTMLParseRootNode extends ParseNode implements IParseRootNode {

	public HTMLParseRootNode() {
		super((short) 0, null);
	}
}
