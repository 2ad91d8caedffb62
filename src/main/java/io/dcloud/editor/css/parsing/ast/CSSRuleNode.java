package io.dcloud.editor.css.parsing.ast;

/**
 * A rule: its selectors and the block after them.
 */
public class CSSRuleNode extends CSSNode {
}
