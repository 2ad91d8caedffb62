package io.dcloud.editor.css.parsing.ast;

/**
 * A comment.
 */
public class CSSCommentNode extends CSSNode {
}
