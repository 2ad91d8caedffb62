package io.dcloud.editor.html.parsing.ast;

public abstract class HTMLElementNode extends HTMLNode {

	public abstract String getName();
}
