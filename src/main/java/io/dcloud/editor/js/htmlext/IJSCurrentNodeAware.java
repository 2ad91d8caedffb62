package io.dcloud.editor.js.htmlext;

import io.dcloud.editor.js.parsing.ast.JSNode;

/**
 * A value list that depends on the JavaScript node the caret is in.
 */
public interface IJSCurrentNodeAware {

	void setCurrentNode(JSNode node);
}
