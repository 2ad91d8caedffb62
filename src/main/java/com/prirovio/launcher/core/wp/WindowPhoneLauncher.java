/*
 * An ILauncher that starts nothing and keeps no state: queries answer false or null and actions
 * return at once, so callers must handle null lists and maps.
 */
package com.prirovio.launcher.core.wp;

import com.prirovio.language.Project;
import com.prirovio.launcher.core.ILauncher;
import com.prirovio.launcher.core.IMobileListener;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.internal.RemoteDebugObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Windows Phone has no device support: it lists no device and every operation does nothing.
 */
public class WindowPhoneLauncher implements ILauncher {

	/**
	 * No listener is started, so no device ever appears.
	 */
	public void listeningDeviceList() {
	}

	public boolean checkDriver() {
		// False reports that no driver is available.
		return false;
	}

	public void connect(Mobile mobile) {
	}

	public List<Mobile> getMachineList() {
		// Null, not an empty list, so iterating without a null check throws.
		return null;
	}

	public boolean isAppExists(Apps app) {
		return false;
	}

	public void installApplication(Apps app) {
	}

	public void deletePackage(Apps app) {
	}

	public void pushPackage(Apps app) {
	}

	public String testIp(List<String> ips) {
		// Null means no address was picked from ips.
		return null;
	}

	public void pushResource(Apps app, String localPath, String remotePath, String resourceName) {
	}

	public void sendRestartCmd(Apps app) {
	}

	public void deleteResource(Apps app, String remotePath, String resourceName) {
	}

	public void startApplication(Apps app) {
	}

	public void debugApplication(Apps app, String proxyip) {
	}

	public void stopApplication(Apps app) {
	}

	/**
	 * The listener is dropped and is never called.
	 */
	public void addLauncherListener(IMobileListener listener) {
	}

	public void getApplicationLog(Apps app) {
	}

	public void clearApplicationLog(Apps app) {
	}

	public Apps getTestApp(Project project) {
		// Null means no test app for the project.
		return null;
	}

	public void setNeedWarnCache(boolean needWarn) {
	}

	public Map<String, List<RemoteDebugObject>> getRemoteDebugUrls(Mobile mobile) {
		// Null rather than an empty map.
		return null;
	}

	public void wirteRefreshFile(Apps app, String targetPath, Set<String> needCopyFileNames) {
	}

	public void pushResources(Apps app, String[] needCopyFileNames) {
	}
}
