package io.dcloud.editor.js.htmlext;

/**
 * A value list that depends on the character that opened content assist.
 */
public interface IJSActivationCharAware {

	void setActivationChar(char activationChar);

	void setAutoActivated(boolean autoActivated);
}
