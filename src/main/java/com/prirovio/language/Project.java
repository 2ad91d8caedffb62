package com.prirovio.language;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.index.core.Index;
import io.dcloud.index.core.IndexManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;

/**
 * A project folder as one request sees it: its location, its nature and the launch settings of the
 * request. The libraries added to a project, and its nature, are kept for as long as the server
 * runs.
 */
public class Project {

	private static final Map<String, Set<String>> fLibraries = new ConcurrentHashMap<String, Set<String>>();
	private static final Map<String, String> fNatures = new ConcurrentHashMap<String, String>();

	private final String fLocation;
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

	public JSIndexQueryHelper getJSIndexQueryHelper(TextDocument document) {
		return JSIndexQueryHelper.createIndexHelper(this, document);
	}

	/**
	 * @return the path of the document relative to the project, the URI itself for one outside it
	 */
	public URI getRelativeDocumentPath(URI document) {
		return getURI().relativize(document);
	}

	public URI relativize(URI document) {
		return getRelativeDocumentPath(document);
	}

	/**
	 * Visits the files of the project, or the file a project of one file is, until the visitor
	 * returns false.
	 * 
	 * @param excludes
	 *            names of folders not to enter
	 */
	public void accept(IProjectVisitor visitor, List<String> excludes) {
		try {
			accept(getProjectFile(), visitor, excludes);
		} catch (CoreException e) {
			IdeLog.logError(null, e);
		}
	}

	private static boolean accept(File file, IProjectVisitor visitor, List<String> excludes) throws CoreException {
		File[] children = file.listFiles();
		if (children == null) {
			return !file.isFile() || visitor.visit(file);
		}
		for (File child : children) {
			if (!excludes.contains(child.getName()) && !accept(child, visitor, excludes)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @return the folder that "@/" names: src in a project built by the command line tools, else
	 *         the project folder
	 */
	public String getSourceLocation() {
		File src = new File(fLocation, "src");
		return new File(src, "pages.json").exists() ? src.getPath() : fLocation;
	}

	public URI getSourceRoot() {
		return new File(getSourceLocation()).toURI();
	}

	/**
	 * @return the easycom rules of the project's pages.json, none when it has none
	 */
	public Map<String, String> getEasycomRules() {
		File pages = new File(getSourceLocation(), "pages.json");
		try {
			return ParseUtil.getEasycomRules(FileUtils.readFileToString(pages, StandardCharsets.UTF_8));
		} catch (IOException e) {
			return new HashMap<String, String>();
		}
	}

	public String getUniModulesDir() {
		return "uni_modules";
	}

	/**
	 * @return true for a path such as uni_modules/x/components/a/a.vue
	 */
	public boolean isUniModulesComponent(String relativePath) {
		return relativePath.matches(getUniModulesDir() + "/[^/]+/components/.+");
	}

	public void addNature(String nature) {
		if (nature != null) {
			fNatures.put(String.valueOf(fLocation), nature);
		}
	}

	public boolean hasNature(String nature) {
		return nature != null && nature.equals(getNature());
	}

	/**
	 * @return the nature a request gave the project last, else the one the IDE gives it, asked once
	 */
	private String getNature() {
		String key = String.valueOf(fLocation);
		return fLocation == null ? fNatures.get(key) : fNatures.computeIfAbsent(key, Workbench::getProjectNature);
	}

	/**
	 * @return the nature under which the IDE completes members in full
	 */
	public String getFullCompletionScopes() {
		String nature = getNature();
		return nature == null ? "" : nature;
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

	/**
	 * The project-relative folder of a provider's database schemas.
	 */
	public String getCloudDatabaseRoot(String provider) {
		return getUnicloudRoot(provider) + "/database";
	}

	/**
	 * The project-relative folder of a uni_modules module's database schemas.
	 */
	public String getUniModuleDatabase(String module, String provider) {
		return getUniModulesDir() + "/" + module + "/uniCloud/database";
	}

	/**
	 * The project-relative folder of a provider's validate functions.
	 */
	public String getValidationRoot(String provider) {
		return getCloudDatabaseRoot(provider) + "/validateFunction";
	}

	/**
	 * The project-relative folder of a uni_modules module's validate functions.
	 */
	public String getUniModuleValidate(String module, String provider) {
		return getUniModuleDatabase(module, provider) + "/validateFunction";
	}

	/**
	 * @return the schema file of the collection in the first provider's database folder that has
	 *         it, else where the first provider would hold it
	 */
	public File findSchemaByName(String name) {
		File result = null;
		for (String provider : getUniCloudProviders()) {
			File schema = getFile(getCloudDatabaseRoot(provider) + "/" + name + ".schema.json");
			if (schema.exists()) {
				return schema;
			}
			result = result == null ? schema : result;
		}
		return result;
	}

	/**
	 * @return the path of the collection's schema file, null if it has none
	 */
	public String findSchema(String name) {
		File schema = findSchemaByName(name);
		return schema.exists() ? schema.getAbsolutePath() : null;
	}

	/**
	 * @return the path of the database action's file, null if it has none
	 */
	public String findAction(String name) {
		for (String provider : getUniCloudProviders()) {
			File action = getFile(getUnicloudRoot(provider) + "/cloudfunctions/uni-clientDB-actions/" + name + ".js");
			if (action.exists()) {
				return action.getAbsolutePath();
			}
		}
		return null;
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
