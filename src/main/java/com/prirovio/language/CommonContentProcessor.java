package com.prirovio.language;

import org.eclipse.jface.text.IDocument;

/**
 * A content processor that keeps the document and project it was initialised with.
 */
public abstract class CommonContentProcessor implements IContentProcessor {

	private TextDocument fDocument;
	private Project fProject;

	@Override
	public void init(TextDocument doc, Project project) {
		fDocument = doc;
		fProject = project;
	}

	@Override
	public Help openHelp(TextDocument doc, int offset, Project project) {
		return null;
	}

	protected TextDocument getDocument() {
		return fDocument;
	}

	protected Project getProject() {
		return fProject;
	}

	/**
	 * The document's text, partitioned by the language's document provider when it has one.
	 */
	protected IDocument getJFaceDocument() {
		IDocument document = fDocument.asJFaceDocument();
		IDocumentProvider provider = getDocumentProvider();
		if (provider != null && document.getDocumentPartitioner() == null) {
			provider.connect(document);
		}
		return document;
	}

	protected IDocumentProvider getDocumentProvider() {
		return null;
	}
}
