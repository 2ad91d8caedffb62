package io.dcloud.editor.js;

import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.NullProject;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.contentassist.index.SDocMLFileIndexingParticipant;
import io.dcloud.index.core.Index;

import java.io.InputStream;
import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Loads the core JavaScript metadata that ships with the server, javascript.sdocml beside this
 * class, into the cache as the project "metadata:/js", read and folded into the global type as a
 * library is.
 */
public class JSMetadataLoader extends Job {

	public JSMetadataLoader() {
		super("load JavaScript metadata");
		setSystem(true);
	}

	@Override
	public boolean belongsTo(Object family) {
		return "JSMetadataLoader".equals(family);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		URI uri = URI.create(JSIndexCacher.METADATA);
		Index index = new Index(uri);
		TextDocument document = new TextDocument("");
		document.setURI(uri);
		IndexRequest request = new IndexRequest(new NullProject() {
			@Override
			public Index getIndex() {
				return index;
			}
		}, document, uri, uri, false);
		SDocMLFileIndexingParticipant participant = new SDocMLFileIndexingParticipant() {
			@Override
			protected InputStream getSDocMLStream(IndexRequest request) {
				return JSMetadataLoader.class.getResourceAsStream("javascript.sdocml");
			}
		};
		participant.requestIndex(request, monitor);
		participant.saveIndex(request, index);
		return Status.OK_STATUS;
	}
}
