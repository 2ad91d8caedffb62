package com.prirovio.launcher.core;

import com.prirovio.language.Project;
import com.prirovio.launcher.core.internal.Mobile;

/**
 * Told when devices come and go and when a project starts or stops running on one.
 */
public interface IMobileListener {

	public void connected(Mobile mobile);

	public void disConnected(Mobile mobile);

	public void running(Project project, Mobile mobile);

	public void stoped(Project project, Mobile mobile);
}
