package io.dcloud.editor.css.parsing.ast;

/**
 * An @media rule and the rules inside it.
 */
public class CSSMediaNode extends CSSNode {
}
