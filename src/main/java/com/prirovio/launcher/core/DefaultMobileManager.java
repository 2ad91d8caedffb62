/*
 * Acts as one shared IMobileListener that passes each device event on to the listeners registered
 * with it, in the order they were added. Before passing the event on, running and stoped record
 * the project and status on the mobile itself, so listeners see the updated state. The custom
 * flag, package file and current device are static fields, shared by every caller through plain
 * getters and setters rather than held per instance.
 */
package com.prirovio.launcher.core;

import com.prirovio.language.Project;
import com.prirovio.launcher.core.internal.Mobile;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes device and run events on to the registered listeners, and holds the global launch
 * settings: custom base mode and package, and the current device.
 */
public class DefaultMobileManager implements IMobileListener {

	public enum MobileStatus {
		RUNNING, STOPED
	}

	/**
	 * Created eagerly when the class loads. Every caller gets this same instance.
	 */
	private static final DefaultMobileManager instance = new DefaultMobileManager();

	private static boolean custom = false;

	private static File customPackageFile = null;

	private static Mobile currentMobile = null;

	/** Listeners may remove themselves while an event is passed on. */
	private final List<IMobileListener> listeners = new CopyOnWriteArrayList<IMobileListener>();

	public static DefaultMobileManager getInstance() {
		return instance;
	}

	public void addMobileListener(IMobileListener listener) {
		// Adding the same listener again has no effect, so each event reaches it only once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeMobileListener(IMobileListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void connected(Mobile mobile) {
		for (IMobileListener listener : listeners) {
			listener.connected(mobile);
		}
	}

	@Override
	public void disConnected(Mobile mobile) {
		for (IMobileListener listener : listeners) {
			listener.disConnected(mobile);
		}
	}

	@Override
	public void running(Project project, Mobile mobile) {
		// Set before the listeners run, so they can read the project and RUNNING status from the
		// mobile.
		mobile.setProject(project);
		mobile.setStatus(MobileStatus.RUNNING);
		for (IMobileListener listener : listeners) {
			listener.running(project, mobile);
		}
	}

	@Override
	public void stoped(Project project, Mobile mobile) {
		// The project is not stored here. Only the status changes before the listeners run.
		mobile.setStatus(MobileStatus.STOPED);
		for (IMobileListener listener : listeners) {
			listener.stoped(project, mobile);
		}
	}

	public static boolean isCustom() {
		return custom;
	}

	public static void setCustom(boolean isCustom) {
		custom = isCustom;
	}

	public static File getCustomPackageFile() {
		return customPackageFile;
	}

	public static void setCustomPackageFile(String path) {
		// Only the path is kept, wrapped in a File without checking that it exists. A null path
		// throws NullPointerException.
		customPackageFile = new File(path);
	}

	public static Mobile getCurrentMobile() {
		return currentMobile;
	}

	public static void setCurrentMobile(Mobile mobile) {
		currentMobile = mobile;
	}
}
