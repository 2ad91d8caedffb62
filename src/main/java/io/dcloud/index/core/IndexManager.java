package io.dcloud.index.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.language.Project;
import com.prirovio.language.js.PagesIndexingParticipant;

import io.dcloud.editor.js.contentassist.index.JSFileIndexingParticipant;
import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.contentassist.index.SDocMLFileIndexingParticipant;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the index of every open project. The first request for a project's index starts a build
 * of all its files.
 */
public class IndexManager {

	private static final IndexManager INSTANCE = new IndexManager();
	private static final List<String> SCRIPT_EXTENSIONS = Arrays.asList("js", "vue", "nvue", "ux", "nml");

	private final Map<URI, Index> fIndexes = new ConcurrentHashMap<URI, Index>();

	public static IndexManager instance() {
		return INSTANCE;
	}

	/**
	 * @return the index of the project at the root, made and built when missing; null for no root
	 */
	public Index getIndex(URI root) {
		if (root == null) {
			return null;
		}
		URI key = key(root);
		Index index = fIndexes.get(key);
		if (index == null) {
			synchronized (fIndexes) {
				index = fIndexes.get(key);
				if (index == null) {
					index = new Index(key);
					fIndexes.put(key, index);
					build(key);
				}
			}
		}
		return index;
	}

	/**
	 * Drops the index of the project with its cached and saved types.
	 */
	public void removeIndex(URI root) {
		Index index = fIndexes.remove(key(root));
		if (index != null) {
			JSIndexCacher.getInstance().removeIndexCache(index);
		}
	}

	public boolean isExistsUri(URI root) {
		return fIndexes.containsKey(key(root));
	}

	/**
	 * @return new participants for a file of this name, none when it is not indexed
	 */
	public List<IFileStoreIndexingParticipant> getIndexParticipants(String fileName) {
		List<IFileStoreIndexingParticipant> participants = new ArrayList<IFileStoreIndexingParticipant>();
		String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase() : "";
		if (SCRIPT_EXTENSIONS.contains(extension)) {
			participants.add(new JSFileIndexingParticipant());
		} else if ("pages.json".equals(fileName)) {
			participants.add(new PagesIndexingParticipant());
		} else if ("sdocml".equals(extension)) {
			participants.add(new SDocMLFileIndexingParticipant());
		}
		return participants;
	}

	/**
	 * @return the absolute path of the declaration file of a package in node_modules, as its
	 *         package.json names it or index.d.ts; null when it has none
	 */
	public String getDtsFile(File nodeModuleDir) {
		File dts = new File(nodeModuleDir, "index.d.ts");
		try {
			JsonObject pkg = JsonParser.parseString(new String(Files.readAllBytes(new File(nodeModuleDir, "package.json").toPath()),
					StandardCharsets.UTF_8)).getAsJsonObject();
			String types = pkg.has("types") ? pkg.get("types").getAsString() : pkg.has("typings") ? pkg.get("typings").getAsString() : null;
			if (types != null) {
				dts = new File(nodeModuleDir, types);
			}
		} catch (Exception e) {
			// without a readable package.json the default name is tried
		}
		return dts.isFile() ? dts.getAbsolutePath() : null;
	}

	/**
	 * The URI of an existing folder ends with a slash, as File.toURI gives it.
	 */
	private static URI key(URI root) {
		return "file".equals(root.getScheme()) ? new File(root).toURI() : root;
	}

	/**
	 * Indexes every file of the project that has participants, pages.json after the components it
	 * names, leaving out node_modules and the build output.
	 */
	private void build(URI root) {
		Project project = new Project(root);
		Set<URI> files = new LinkedHashSet<URI>();
		List<URI> pages = new ArrayList<URI>();
		project.accept(file -> {
			if (!getIndexParticipants(file.getName()).isEmpty()) {
				(file.getName().equals("pages.json") ? pages : files).add(file.toURI());
			}
			return true;
		}, Arrays.asList("node_modules", "unpackage"));
		files.addAll(pages);
		IndexUrisJob job = new IndexUrisJob(root, files);
		job.setFullBuild(true);
		job.schedule();
	}
}
