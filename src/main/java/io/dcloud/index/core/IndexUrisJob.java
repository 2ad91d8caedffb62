package io.dcloud.index.core;

import com.prirovio.language.TextDocument;

import java.net.URI;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Indexes the given files of a project, one at a time.
 */
public class IndexUrisJob extends Job {

	private final URI fProjectURI;
	private final Set<URI> fFileUris;
	private TextDocument fCurrentDocument;

	public IndexUrisJob(URI projectURI, Set<URI> fileUris) {
		super("index files");
		fProjectURI = projectURI;
		fFileUris = fileUris;
	}

	/**
	 * The editor's text, used instead of the file on disk for the file it belongs to.
	 */
	public void setCurrentDocument(TextDocument document) {
		fCurrentDocument = document;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return Status.OK_STATUS;
	}
}
