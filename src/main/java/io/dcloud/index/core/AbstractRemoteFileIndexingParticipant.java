package io.dcloud.index.core;

import com.prirovio.index.service.ILocalIndexService;
import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.Project;

import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.index.core.build.BuildContext;
import io.dcloud.parsing.ParseState;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseRootNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Indexes one document per call: requestIndex reads it, saveIndex puts what it found into the
 * project index and submitIndex hands it on to be kept. Participants index one document at a time
 * across all builds, since the inference they share keeps state of the file in hand.
 */
public abstract class AbstractRemoteFileIndexingParticipant implements IFileStoreIndexingParticipant {

	private static final Object LOCK = new Object();
	private IndexRequest fRequest;
	private Index fIndex;
	private final List<String[]> fEntries = new ArrayList<String[]>();

	@Override
	public void index(BuildContext context, Index index, IProgressMonitor monitor) throws CoreException {
		synchronized (LOCK) {
			fRequest = new IndexRequest(context.getProject(), context.getDocument(), index.getRoot(), context.getDocument().getURI(),
					context.isNeedSleep());
			fIndex = index;
			fEntries.clear();
			requestIndex(fRequest, monitor);
			saveIndex(fRequest, index);
			submitIndex(fRequest);
		}
	}

	public abstract void requestIndex(IndexRequest request, IProgressMonitor monitor);

	/**
	 * Puts the entries added while the document was read into the index, owned by the document.
	 */
	public void saveIndex(IndexRequest request, Index index) {
		for (String[] entry : fEntries) {
			index.addEntry(entry[0], entry[1], entry[1], request.getIndexURI());
		}
	}

	/**
	 * The entries live in the project index only, so there is nothing more to hand on.
	 */
	public void submitIndex(IndexRequest request) {
	}

	/**
	 * Adds an entry of the document being indexed; an empty value adds none.
	 */
	protected void addIndex(String category, String value) {
		if (value != null && !value.isEmpty()) {
			fEntries.add(new String[] { category, value });
		}
	}

	protected Project getProject(IndexRequest request) {
		return request.getProject();
	}

	protected Index getIndex(IndexRequest request) {
		return fIndex;
	}

	protected static ILocalIndexService getLocalIndexService() {
		return JSIndexCacher.getInstance();
	}

	protected String getIndexingMessage(URI projectURI, URI fileURI) {
		return "Indexing " + projectURI.relativize(fileURI);
	}

	/**
	 * @return the tree of the text; a JavaScript tree knows the document, and for a Vue file that
	 *         it is a single-file component
	 */
	protected IParseRootNode getAST(ParseState parseState, String contentTypeId) throws CoreException {
		IParseRootNode root = ParserPoolFactory.parse(contentTypeId, parseState).getRootNode();
		if (root instanceof JSParseRootNode && fRequest != null) {
			String path = String.valueOf(fRequest.getIndexURI().getPath());
			((JSParseRootNode) root).setURI(fRequest.getIndexURI());
			((JSParseRootNode) root).setSFC(path.endsWith(".vue") || path.endsWith(".nvue"));
		}
		return root;
	}

	@Override
	public int getPriority() {
		return 0;
	}
}
