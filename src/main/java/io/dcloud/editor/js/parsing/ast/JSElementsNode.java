package io.dcloud.editor.js.parsing.ast;

/**
 * The parser puts the elements of an array literal straight under the JSArrayNode, so no node of this kind is made.
 */
public class JSElementsNode extends JSNode {

	private JSElementsNode() {
		super(JSNodeTypes.ELEMENTS);
	}
}
