package com.prirovio.language;

import org.eclipse.jface.text.IDocument;

/**
 * Attaches a language's partitioner to a document.
 */
public interface IDocumentProvider {

	void connect(IDocument document);
}
