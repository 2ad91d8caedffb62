package io.dcloud.editor.css.parsing;

import io.dcloud.editor.css.parsing.ast.CSSNode;
import io.dcloud.parsing.ast.IParseRootNode;

/**
 * The root of a CSS tree: the top-level rules and comments.
 */
public class CSSParseRootNode extends CSSNode implements IParseRootNode {
}
