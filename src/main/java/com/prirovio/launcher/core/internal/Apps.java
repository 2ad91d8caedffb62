package com.prirovio.launcher.core.internal;

import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Project;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * The base app a project runs in on the device, and the state of one run.
 */
public class Apps {

	/** Android package or iOS bundle id of the base. */
	private final String id;

	/** Android launch activity; the app bundle for the simulator, "" on iOS. */
	private final String packageName;

	private final String appid;

	private final Project project;

	/** Local base package. */
	private final String basePath;

	private final String baseVersion;

	/** SDK version inside the base package. */
	private final String innerVersion;

	private String appName;

	/** Local root the project's files are pushed from. */
	private File resourcePath;

	private boolean needSendFlush;

	private boolean debugRefresh;

	private boolean restart;

	private boolean forceInstall;

	private boolean customPackage;

	public Apps(String id, String packageName, String appid, Project project, String basePath,
			String baseVersion, String innerVersion) {
		this.id = id;
		this.packageName = packageName;
		this.appid = appid;
		this.project = project;
		this.basePath = basePath;
		this.baseVersion = baseVersion;
		this.innerVersion = innerVersion;
	}

	public String getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getAppid() {
		return appid;
	}

	public Project getProject() {
		return project;
	}

	public String getBasePath() {
		return basePath;
	}

	public String getBaseVersion() {
		return baseVersion;
	}

	public String getInnerVersion() {
		return innerVersion;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * The version shown to the user: that of the IDE's standard base, or the custom package's own.
	 */
	public String getDispalyVersion() {
		return customPackage || StringUtil.isBlank(LauncherTools.BASE_DISPLAY_VERSION) ? baseVersion
				: LauncherTools.BASE_DISPLAY_VERSION;
	}

	public File getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(File resourcePath) {
		this.resourcePath = resourcePath;
	}

	/**
	 * Root of the files that go to the device, ending with "/": the compile output of compiled
	 * projects, else the resource path, else the project itself.
	 */
	public String getProjectOutputDir() {
		String dir;
		if ((project.isQuickApp() || project.isUniApp() || project.isUniAppVue())
				&& StringUtil.isNotBlank(project.getCompilePath())) {
			dir = project.getCompilePath();
		} else if (resourcePath != null && resourcePath.exists()) {
			dir = resourcePath.getAbsolutePath();
		} else {
			dir = project.getLocation();
		}
		dir = dir.replace("\\", "/");
		return dir.endsWith("/") ? dir : dir + "/";
	}

	public boolean isNeedSendFlush() {
		return needSendFlush;
	}

	public void setNeedSendFlush(boolean needSendFlush) {
		this.needSendFlush = needSendFlush;
	}

	public boolean isDebugRefresh() {
		return debugRefresh;
	}

	public void setDebugRefresh(boolean debugRefresh) {
		this.debugRefresh = debugRefresh;
	}

	public boolean isRestart() {
		return restart;
	}

	public void setRestart(boolean restart) {
		this.restart = restart;
	}

	public boolean isForceInstall() {
		return forceInstall;
	}

	public void setForceInstall(boolean forceInstall) {
		this.forceInstall = forceInstall;
	}

	public void setCustomPackage(boolean customPackage) {
		this.customPackage = customPackage;
	}

	/**
	 * True for the file that nvue debugging pushes.
	 */
	public boolean isNVueDebugFile(String targetPath) {
		return targetPath != null && new File(targetPath).getName().equals("__nvue_debug__");
	}

	/**
	 * Marks a custom package as installed, so that a reinstall it asked for is not repeated.
	 */
	public void onInstallSuccess(boolean isIOS) {
		if (!customPackage) {
			return;
		}
		File marker = new File(new File(basePath).getParentFile(), isIOS ? ".ios.ins" : ".roid.ins");
		try {
			FileUtils.writeStringToFile(marker, "installed", StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
