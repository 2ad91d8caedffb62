package io.dcloud.editor.html.contentassist.index;

import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.index.core.Index;

import java.net.URI;

/**
 * Writes HTML entries of a document to the project index: elements by name, attributes and events
 * by the name of their element, page references by the URI of the page imported.
 */
public class HTMLIndexWriter {

	static final String ELEMENT = "html.element";
	static final String ATTRIBUTE = "html.attribute";
	static final String EVENT = "html.event";
	static final String PAGE_REFERENCE = "html.page.reference";

	/**
	 * Adds the document to the documents of the element.
	 */
	public void writeElement(Index index, ElementElement element, URI location) {
		element.addDocument(location.toString());
		index.addEntry(ELEMENT, element.getName(), element, location);
	}

	public void writeAttribute(Index index, AttributeElement attribute, URI location) {
		index.addEntry(ATTRIBUTE, attribute.getElement(), attribute, location);
	}

	public void writeEvent(Index index, EventElement event, URI location) {
		index.addEntry(EVENT, event.getElement(), event, location);
	}

	/**
	 * Records that the page at the location, whose path in the project is given, imports the
	 * target.
	 */
	public void writePageReference(Index index, URI target, String pagePath, URI location) {
		index.addEntry(PAGE_REFERENCE, target.toString(), new String[] { target.toString(), pagePath }, location);
	}
}
