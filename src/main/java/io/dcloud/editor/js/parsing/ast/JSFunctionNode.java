package io.dcloud.editor.js.parsing.ast;

public class JSFunctionNode {
}
