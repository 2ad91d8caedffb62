package io.dcloud.editor.css.parsing.ast;

/**
 * An @font-face rule.
 */
public class CSSFontFaceNode extends CSSNode {
}
