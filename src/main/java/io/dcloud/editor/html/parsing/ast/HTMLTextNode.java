package io.dcloud.editor.html.parsing.ast;

/**
 * Text between tags.
 */
public class HTMLTextNode extends HTMLNode {
}
