package io.dcloud.index.core;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.index.core.build.BuildContext;

import java.io.File;
import java.net.URI;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Indexes the given files of a project, one at a time; index jobs run one after another. A file
 * that is gone loses its index.
 */
public class IndexUrisJob extends Job {

	private static final ISchedulingRule RULE = new ISchedulingRule() {

		@Override
		public boolean isConflicting(ISchedulingRule rule) {
			return rule == this;
		}

		@Override
		public boolean contains(ISchedulingRule rule) {
			return rule == this;
		}
	};

	private final URI fProjectURI;
	private final Set<URI> fFileUris;
	private TextDocument fCurrentDocument;
	private boolean fFilterNodeModules = true;
	private boolean fFullBuild;

	public IndexUrisJob(URI projectURI, Set<URI> fileUris) {
		super("index files");
		fProjectURI = projectURI;
		fFileUris = fileUris;
		setRule(RULE);
		setSystem(true);
	}

	/**
	 * The editor's text, used instead of the file on disk for the file it belongs to.
	 */
	public void setCurrentDocument(TextDocument document) {
		fCurrentDocument = document;
	}

	/**
	 * @param filter
	 *            leave out files in node_modules, as by default
	 */
	public void setFilterNodeModules(boolean filter) {
		fFilterNodeModules = filter;
	}

	/**
	 * Marks the build of a whole project, which pauses now and then.
	 */
	void setFullBuild(boolean fullBuild) {
		fFullBuild = fullBuild;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		boolean built = fProjectURI != null && IndexManager.instance().isExistsUri(fProjectURI);
		Index index = IndexManager.instance().getIndex(fProjectURI);
		if (index == null) {
			return Status.OK_STATUS;
		}
		if (!built && fCurrentDocument != null) {
			// the editor's text goes in after the build of the project that getIndex started
			schedule();
			return Status.OK_STATUS;
		}
		Project project = new Project(fProjectURI);
		for (URI uri : fFileUris) {
			if (monitor.isCanceled()) {
				return Status.CANCEL_STATUS;
			}
			if (fFilterNodeModules && uri.getPath().contains("/node_modules/")) {
				continue;
			}
			File file = new File(uri);
			boolean current = fCurrentDocument != null && uri.equals(fCurrentDocument.getURI());
			index.removeDocument(uri);
			if (!current && !file.exists()) {
				JSIndexCacher.getInstance().removeCache(index, uri.toString());
				continue;
			}
			BuildContext context = new BuildContext(project, current ? fCurrentDocument : new TextDocument(file));
			context.setNeedSleep(fFullBuild);
			if (current && "source.js".equals(fCurrentDocument.getScope())) {
				context.setContextType(BuildContextType.JS);
			}
			for (IFileStoreIndexingParticipant participant : IndexManager.instance().getIndexParticipants(file.getName())) {
				try {
					if (participant.isEnableType(context.getContextType())) {
						participant.index(context, index, monitor);
					}
				} catch (Exception e) {
					IdeLog.logError(null, e);
				}
			}
		}
		return Status.OK_STATUS;
	}
}
