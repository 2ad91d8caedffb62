package io.dcloud.editor.html.parsing.ast;

public class HTMLTextNode extends HTMLNode {
}
