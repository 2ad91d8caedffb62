package io.dcloud.editor.css.parsing.ast;

/**
 * An @page rule.
 */
public class CSSPageNode extends CSSNode {
}
