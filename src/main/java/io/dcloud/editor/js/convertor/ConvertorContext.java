/*
 * Bundles a document with its project for type convertors. The location and the index are not
 * stored; they are read from the document and the project on each call, so they follow whatever
 * those report at that moment.
 */
package io.dcloud.editor.js.convertor;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.index.core.Index;

import java.net.URI;

/**
 * The document and project that type convertors work for.
 */
public class ConvertorContext {

	private final TextDocument fDocument;
	private final Project fProject;

	public ConvertorContext(TextDocument document, Project project) {
		fDocument = document;
		fProject = project;
	}

	public TextDocument getDocument() {
		return fDocument;
	}

	public Project getProject() {
		return fProject;
	}

	public URI getLocation() {
		return fDocument.getURI();
	}

	public Index getIndex() {
		return fProject.getIndex();
	}
}
