/*
 * Runs as a hidden system job that has JSIndexCacher save its whole cache, then schedules itself
 * again, so once started it repeats.
 */
package com.prirovio.language;

import io.dcloud.editor.js.contentassist.index.JSIndexCacher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Saves the cached JavaScript index at a fixed interval.
 */
public class AutoSaveJob extends Job {

	public AutoSaveJob() {
		super("auto save index");
		setSystem(true);
	}

	public static long getSaveTimeGap() {
		// 5 * 60 * 1000 ms is 300000 ms, five minutes.
		return 5 * 60 * 1000;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		JSIndexCacher.getInstance().saveALL();
		schedule(getSaveTimeGap());
		return Status.OK_STATUS;
	}
}
