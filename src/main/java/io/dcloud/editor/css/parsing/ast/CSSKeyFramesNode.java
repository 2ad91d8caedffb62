package io.dcloud.editor.css.parsing.ast;

/**
 * An @keyframes rule and its frames.
 */
public class CSSKeyFramesNode extends CSSNode {
}
