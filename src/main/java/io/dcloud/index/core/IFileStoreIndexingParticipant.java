/*
 * Declares an indexer: isEnableType says whether it joins a JS or ALL build; index records one
 * build context's document into an Index.
 */
package io.dcloud.index.core;

import io.dcloud.index.core.build.BuildContext;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Indexes the files of one kind.
 */
public interface IFileStoreIndexingParticipant {

	boolean isEnableType(BuildContextType contextType);

	void index(BuildContext context, Index index, IProgressMonitor monitor) throws CoreException;

	int getPriority();
}
