package io.dcloud.editor.html.parsing.ast;

public class HTMLNode {
}
