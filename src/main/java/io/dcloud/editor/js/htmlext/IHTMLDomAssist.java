package io.dcloud.editor.js.htmlext;

import java.util.List;

/**
 * Knows the DOM types of HTML elements.
 */
public interface IHTMLDomAssist {

	/**
	 * @return the DOM type of each tag, such as HTMLDivElement for div
	 */
	List<String> getDOMTypesByTags(List<String> tagNames);
}
