package com.prirovio.launcher.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Reports progress of its operations to a monitor.
 */
public interface IProgressMonitorAware {

	public void setProgressMonitor(IProgressMonitor progressMonitor);
}
