/*
 * Returns the Definition places found at an offset of a document.
 */
package com.prirovio.language;

public interface IHyperlinkDetector {

	Definition[] gotoDefinitions(TextDocument doc, int offset, Project project);
}
