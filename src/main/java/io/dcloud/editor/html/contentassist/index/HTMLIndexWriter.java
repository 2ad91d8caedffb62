package io.dcloud.editor.html.contentassist.index;

import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.index.core.Index;

import java.net.URI;

/**
 * Writes HTML entries of a document to the project index: elements by name, attributes and events
 * by the name of their element.
 */
public class HTMLIndexWriter {

	static final String ELEMENT = "html.element";

	/**
	 * Adds the document to the documents of the element.
	 */
	public void writeElement(Index index, ElementElement element, URI location) {
		element.addDocument(location.toString());
		index.addEntry(ELEMENT, element.getName(), element, location);
	}

	public void writeAttribute(Index index, AttributeElement attribute, URI location) {
		index.addEntry("html.attribute", attribute.getElement(), attribute, location);
	}

	public void writeEvent(Index index, EventElement event, URI location) {
		index.addEntry("html.event", event.getElement(), event, location);
	}
}
