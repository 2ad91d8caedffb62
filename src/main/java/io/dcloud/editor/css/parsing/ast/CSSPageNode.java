package io.dcloud.editor.css.parsing.ast;

public class CSSPageNode {
}
