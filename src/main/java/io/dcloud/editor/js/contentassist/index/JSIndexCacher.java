package io.dcloud.editor.js.contentassist.index;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;
import com.prirovio.index.service.ILocalIndexService;
import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.Completion;
import com.prirovio.language.JSCompletionInfo;
import com.prirovio.language.LanguageServer;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.index.core.Index;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Caches the JavaScript types of each indexed file, per project; the core metadata is the project
 * "metadata:/js". The types of each project are saved with Kryo in a file of the index database
 * under the application data folder and read back when the project is indexed in a later run.
 */
public class JSIndexCacher implements ILocalIndexService {

	public static final String METADATA = "metadata:/js";

	private static final JSIndexCacher INSTANCE = new JSIndexCacher();

	private final Map<String, Map<String, Map<String, TypeElement>>> fCacher = new ConcurrentHashMap<String, Map<String, Map<String, TypeElement>>>();
	private final Map<String, List<ICompletionProposal>> fProposals = new ConcurrentHashMap<String, List<ICompletionProposal>>();
	private final Set<String> fChanged = ConcurrentHashMap.newKeySet();

	public static JSIndexCacher getInstance() {
		return INSTANCE;
	}

	/**
	 * @return project key to file URI to the file's types by name
	 */
	public Map<String, Map<String, Map<String, TypeElement>>> getCacher() {
		return fCacher;
	}

	public boolean isExistCache(String key) {
		return fCacher.containsKey(key);
	}

	/**
	 * Replaces the types of a file; types of one name are merged into the first of them.
	 */
	public void addIndexCache(Index index, String fileUri, List<TypeElement> types) {
		Map<String, TypeElement> byName = new LinkedHashMap<String, TypeElement>();
		for (TypeElement type : types == null ? new ArrayList<TypeElement>() : types) {
			TypeElement first = type == null ? null : byName.putIfAbsent(type.getName(), type);
			if (first != null && first != type) {
				first.getProperties().addAll(type.getProperties());
			}
		}
		String key = index.getRoot().toString();
		Map<String, Map<String, TypeElement>> project = fCacher.get(key);
		if (!(project instanceof ConcurrentHashMap)) {
			project = new ConcurrentHashMap<String, Map<String, TypeElement>>(project == null ? new HashMap<String, Map<String, TypeElement>>() : project);
			fCacher.put(key, project);
		}
		project.put(fileUri, byName);
		fChanged.add(key);
	}

	public void removeCache(Index index, String fileUri) {
		Map<String, Map<String, TypeElement>> project = index == null ? null : fCacher.get(index.getRoot().toString());
		if (project != null && project.remove(fileUri) != null) {
			fChanged.add(index.getRoot().toString());
		}
		fProposals.remove(fileUri);
	}

	public boolean hasFileIndex(Index index, String fileUri) {
		Map<String, Map<String, TypeElement>> project = index == null ? null : fCacher.get(index.getRoot().toString());
		return project != null && project.containsKey(fileUri);
	}

	/**
	 * Drops the types of a project and its saved file.
	 */
	public void removeIndexCache(Index index) {
		String key = index.getRoot().toString();
		Map<String, Map<String, TypeElement>> project = fCacher.remove(key);
		if (project != null) {
			for (String fileUri : project.keySet()) {
				fProposals.remove(fileUri);
			}
		}
		fChanged.remove(key);
		getIndexFile(index.getRoot()).delete();
	}

	/**
	 * Makes the proposals of a file from the members of its types: those of the internal type that
	 * lists every member name the file uses, or with internal false those of all its types. They
	 * are kept as patterns; JSIndexQueryHelper hands out copies.
	 */
	public void flushProposal(Index index, URI fileUri, boolean internal) {
		Map<String, Map<String, TypeElement>> project = index == null ? null : fCacher.get(index.getRoot().toString());
		Map<String, TypeElement> types = project == null ? null : project.get(fileUri.toString());
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (TypeElement type : types == null ? new ArrayList<TypeElement>() : types.values()) {
			for (PropertyElement property : type.isInternal() || !internal ? type.getProperties() : new ArrayList<PropertyElement>()) {
				Completion completion = new Completion();
				completion.type = property instanceof FunctionElement ? Completion.Type.FUNCTION : Completion.Type.ATTRIBUTE;
				completion.displayName = property.getName();
				completion.replaceString = property.getName();
				completion.detail = property.getDescription();
				completion.source = property.getSource();
				completion.info = new JSCompletionInfo(property);
				proposals.add(completion);
			}
		}
		fProposals.put(fileUri.toString(), proposals);
	}

	public void flushProposal(Index index, URI fileUri) {
		flushProposal(index, fileUri, false);
	}

	/**
	 * @return the proposals made of a file, none before they are made
	 */
	public List<ICompletionProposal> getProposals(String fileUri) {
		return fProposals.getOrDefault(fileUri, new ArrayList<ICompletionProposal>());
	}

	/**
	 * Saves the projects whose types changed since they were last saved.
	 */
	public void saveALL() {
		for (String key : fChanged) {
			fChanged.remove(key);
			Map<String, Map<String, TypeElement>> project = fCacher.get(key);
			if (project == null || METADATA.equals(key)) {
				continue;
			}
			Map<String, Map<String, TypeElement>> copy = new HashMap<String, Map<String, TypeElement>>();
			for (Map.Entry<String, Map<String, TypeElement>> file : project.entrySet()) {
				copy.put(file.getKey(), new HashMap<String, TypeElement>(file.getValue()));
			}
			File indexFile = getIndexFile(URI.create(key));
			try {
				File version = new File(indexFile.getParentFile(), ".version");
				if (!version.exists()) {
					FileUtils.writeStringToFile(version, String.valueOf(LanguageServer.VERSION), StandardCharsets.UTF_8);
				}
				try (Output output = new Output(new FileOutputStream(indexFile))) {
					createKryo().writeClassAndObject(output, copy);
				}
			} catch (Exception e) {
				IdeLog.logError(null, e);
			}
		}
	}

	@Override
	public byte[] loadJavaScriptIndex(URI projectURI) throws IOException {
		File indexFile = getIndexFile(projectURI);
		return indexFile.isFile() ? Files.readAllBytes(indexFile.toPath()) : null;
	}

	/**
	 * The types are in the cache already; the project is saved with the next save.
	 */
	@Override
	public void submitJavaScript(IndexRequest request, byte[] types) {
		fChanged.add(request.getProjectURI().toString());
	}

	private static File getIndexFile(URI projectURI) {
		String name = UUID.nameUUIDFromBytes(projectURI.toString().getBytes(StandardCharsets.UTF_8)) + ".kryo";
		return new File(System.getProperty("user.appdata") + File.separator + "indexdb", name);
	}

	private static Kryo createKryo() {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		return kryo;
	}
}
