package com.prirovio.language;

import io.dcloud.index.core.Index;
import io.dcloud.index.core.IndexManager;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A project folder as one request sees it: its location, the natures the IDE gave it and the
 * launch settings of the request. The libraries added to a project are kept for as long as the server runs.
 */
public class Project {

	private static final Map<String, Set<String>> fLibraries = new ConcurrentHashMap<String, Set<String>>();

	private final String fLocation;
	private final Set<String> fNatures = new HashSet<String>();
	private String appid;
	private String appName;
	private String compilePath;
	private String pagePath;
	private String pageQuery;
	private String[] compileFiles;

	public Project(String path) {
		fLocation = path == null || path.isEmpty() ? null : new File(path).getAbsolutePath();
	}

	public Project(URI uri) {
		this(new File(uri).getAbsolutePath());
	}

	public String getLocation() {
		return fLocation;
	}

	public URI getLocationURI() {
		return fLocation == null ? null : new File(fLocation).toURI();
	}

	public URI getURI() {
		return getLocationURI();
	}

	public boolean exists() {
		return fLocation != null && new File(fLocation).exists();
	}

	/**
	 * The file at a path relative to the project, whether it exists or not.
	 */
	public File getFile(String relativePath) {
		return new File(fLocation, relativePath);
	}

	public File getProjectFile() {
		return new File(fLocation);
	}

	public boolean isNull() {
		return false;
	}

	public Index getIndex() {
		return IndexManager.instance().getIndex(getURI());
	}

	public void addNature(String nature) {
		if (nature != null) {
			fNatures.add(nature);
		}
	}

	public boolean hasNature(String nature) {
		return fNatures.contains(nature);
	}

	public boolean isUniAppVue() {
		return hasNature("UniApp_Vue");
	}

	public boolean isUniApp() {
		return hasNature("UniApp");
	}

	public boolean isQuickApp() {
		return hasNature("QuickApp");
	}

	public boolean isWap2AppProject() {
		return hasNature("Wap2App");
	}

	/**
	 * The cloud providers a project can hold a uniCloud folder for.
	 */
	public String[] getUniCloudProviders() {
		return new String[] { "aliyun", "tcb" };
	}

	/**
	 * The project-relative folder of a provider's cloud code, such as "uniCloud-aliyun".
	 */
	public String getUnicloudRoot(String provider) {
		return "uniCloud-" + provider;
	}

	public String[] libraries() {
		Set<String> libs = fLibraries.get(String.valueOf(fLocation));
		return libs == null ? new String[0] : libs.toArray(new String[0]);
	}

	public void addLibraries(String[] libraries) {
		fLibraries.computeIfAbsent(String.valueOf(fLocation), k -> new LinkedHashSet<String>())
				.addAll(Arrays.asList(libraries));
	}

	public void removeLibraries(String[] libraries) {
		Set<String> libs = fLibraries.get(String.valueOf(fLocation));
		if (libs != null && libraries != null) {
			libs.removeAll(Arrays.asList(libraries));
		}
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getCompilePath() {
		return compilePath;
	}

	public void setCompilePath(String compilePath) {
		this.compilePath = compilePath;
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	public String getPageQuery() {
		return pageQuery;
	}

	public void setPageQuery(String pageQuery) {
		this.pageQuery = pageQuery;
	}

	public String[] getCompileFiles() {
		return compileFiles;
	}

	public void setCompileFiles(String[] compileFiles) {
		this.compileFiles = compileFiles;
	}
}
