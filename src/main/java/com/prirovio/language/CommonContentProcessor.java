package com.prirovio.language;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * A content processor that keeps the document and project it was initialised with; it proposes
 * nothing unless a subclass does.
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

	@Override
	public ICompletionProposal[] computeCompletions(Options options) {
		return new ICompletionProposal[0];
	}

	@Override
	public List<HashMap<String, Object>> getFuncDetail(Options option) {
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
