package com.prirovio.launcher.core;

import com.prirovio.language.Project;
import com.prirovio.launcher.core.internal.Mobile;

/**
 * IMobileListener with empty bodies, for listeners that need only some of the events.
 */
public abstract class MobileEventAdapter implements IMobileListener {

	public void connected(Mobile mobile) {
	}

	public void disConnected(Mobile mobile) {
	}

	public void running(Project project, Mobile mobile) {
	}

	public void stoped(Project project, Mobile mobile) {
	}
}
