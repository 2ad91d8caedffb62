package io.dcloud.editor.html.parsing.ast;

/**
 * A script or style element. When nested languages are parsed, its first child is the root of
 * its content's JavaScript or CSS tree, in document offsets.
 */
public class HTMLSpecialNode extends HTMLElementNode {

	public HTMLSpecialNode(String name) {
		super(name);
	}
}
