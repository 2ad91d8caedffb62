package io.dcloud.editor.js.contentassist;

import com.prirovio.language.Completion;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.index.core.Index;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Queries the cached types of the core metadata and of a project's files and libraries. A type may
 * have parts in several files; a query gathers all of them. The elements returned are the cached
 * ones.
 */
public class JSIndexQueryHelper {

	public static JSIndexQueryHelper createIndexHelper(Project project, TextDocument document) {
		return new JSIndexQueryHelper();
	}

	/**
	 * @param project
	 *            include the project's files, not the core metadata alone
	 * @return the parts of the type of that name; for a generic name such as Array&lt;String&gt;
	 *         that no type has, those of Array
	 */
	public Collection<TypeElement> getTypes(Index index, String typeName, boolean project) {
		List<TypeElement> result = new ArrayList<TypeElement>();
		for (Map<String, TypeElement> file : getFiles(project ? index : null).values()) {
			TypeElement type = file.get(typeName);
			if (type != null) {
				result.add(type);
			}
		}
		int generic = typeName.indexOf('<');
		return result.isEmpty() && generic > 0 && !typeName.startsWith("Class<") ? getTypes(index, typeName.substring(0, generic), project) : result;
	}

	/**
	 * @return the types one file gave
	 */
	public List<TypeElement> getTypes(Index index, URI file) {
		List<TypeElement> result = new ArrayList<TypeElement>();
		Map<String, TypeElement> types = getFiles(index).get(file.toString());
		if (types != null) {
			result.addAll(types.values());
		}
		return result;
	}

	/**
	 * @return the own members of the type
	 */
	public Collection<PropertyElement> getTypeMembers(Index index, String typeName) {
		return getTypeMembers(index, Collections.singletonList(typeName), null);
	}

	public Collection<PropertyElement> getTypeMembers(Index index, List<String> typeNames) {
		return getTypeMembers(index, typeNames, null);
	}

	/**
	 * @return the members of the type and its ancestors, for the keys of an object literal of it
	 */
	public Collection<PropertyElement> getTypeProperties(Index index, String typeName) {
		List<String> types = getTypeAncestorNames(index, typeName);
		types.add(0, typeName);
		types.remove("Object");
		return getTypeMembers(index, types, null);
	}

	/**
	 * @return the members of that name of the type and its ancestors
	 */
	public Collection<PropertyElement> getGlobals(Index index, Project project, String fileName, String typeName, String name) {
		return getTypeMembers(index, typeName, name);
	}

	/**
	 * @return the globals of that name the file gave
	 */
	public Collection<PropertyElement> getFileGlobals(Index index, Project project, URI file, String name) {
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		for (TypeElement type : getTypes(index, file)) {
			if (JSTypeUtil.getDefaultGlobalType().equals(type.getName()) && type.getProperty(name) != null) {
				result.add(type.getProperty(name));
			}
		}
		return result;
	}

	/**
	 * @return the types of the core metadata
	 */
	public List<TypeElement> getTypes() {
		List<TypeElement> result = new ArrayList<TypeElement>();
		Map<String, TypeElement> types = getFiles(null).get(JSIndexCacher.METADATA);
		if (types != null) {
			result.addAll(types.values());
			result.remove(types.get(JSTypeUtil.getDefaultGlobalType()));
		}
		return result;
	}

	/**
	 * @return the proposals of the names used in the project's files
	 */
	public Collection<ICompletionProposal> getAllCacheProposals(Index index, boolean internal) {
		Map<String, Map<String, TypeElement>> files = index == null ? null : JSIndexCacher.getInstance().getCacher().get(index.getRoot().toString());
		return getAllCacheProposals(index, files == null ? Collections.<String> emptySet() : files.keySet());
	}

	/**
	 * @return fresh copies, with ids of this request, of the proposals of the names used in the
	 *         files at those URIs
	 */
	public Collection<ICompletionProposal> getAllCacheProposals(Index index, Set<String> locations) {
		List<ICompletionProposal> result = new ArrayList<ICompletionProposal>();
		for (String location : locations) {
			for (ICompletionProposal proposal : JSIndexCacher.getInstance().getProposals(location)) {
				Completion cached = (Completion) proposal;
				Completion c = Completion.create(cached.type, cached.displayName, cached.detail, cached.source, -1, 0);
				c.info = cached.info;
				result.add(c);
			}
		}
		return result;
	}

	/**
	 * @return true when the project has so many files that only related ones are searched
	 */
	public boolean isBigProject(Index index) {
		Map<String, Map<String, TypeElement>> files = index == null ? null : JSIndexCacher.getInstance().getCacher().get(index.getRoot().toString());
		return files != null && files.size() > 1000;
	}

	/**
	 * @return the el options, such as "#app", of the Vue instances the document makes
	 */
	public Collection<String> getVueInstances(Index index, URI document) {
		Set<String> result = new HashSet<String>();
		for (Object value : index == null ? Collections.emptyList() : index.queryDocument("js.vue.el", document)) {
			result.addAll(Arrays.asList(value.toString().split(",")));
		}
		return result;
	}

	/**
	 * @return the members of that name of the type and its ancestors
	 */
	public Collection<PropertyElement> getTypeMembers(Index index, String typeName, String memberName) {
		List<String> types = getTypeAncestorNames(index, typeName);
		types.add(0, typeName);
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		for (PropertyElement member : getTypeMembers(index, types, null)) {
			if (member.getName().equals(memberName)) {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * @return the own members of the types
	 */
	public Collection<PropertyElement> getTypeMembers(Index index, List<String> typeNames, URI location) {
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		for (String typeName : typeNames) {
			for (TypeElement type : getTypes(index, typeName, true)) {
				result.addAll(type.getProperties());
			}
		}
		return result;
	}

	/**
	 * @return the parent types of the type, theirs after them
	 */
	public List<String> getTypeAncestorNames(Index index, String typeName) {
		List<String> result = new ArrayList<String>();
		for (int i = -1; i < result.size(); i++) {
			for (TypeElement type : getTypes(index, i < 0 ? typeName : result.get(i), true)) {
				for (String parent : type.getParentTypes()) {
					if (!result.contains(parent) && !parent.equals(typeName)) {
						result.add(parent);
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the own members of that name of the type
	 */
	public Collection<PropertyElement> getProperties(Index index, String typeName, String name) {
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		for (PropertyElement member : getTypeMembers(index, Collections.singletonList(typeName), null)) {
			if (member.getName().equals(name)) {
				result.add(member);
			}
		}
		return result;
	}

	/**
	 * @return the globals of that name: of the core metadata, the libraries and the project's files
	 */
	public Collection<PropertyElement> getGlobals(Index index, Project project, String fileName, String name) {
		return getProperties(index, JSTypeUtil.getDefaultGlobalType(), name);
	}

	/**
	 * @return the globals of the core metadata and of the project's libraries
	 */
	public Collection<PropertyElement> getCoreGlobals(Project project, String documentUri) {
		Index index = project == null ? null : project.getIndex();
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		for (Map.Entry<String, Map<String, TypeElement>> file : getFiles(index).entrySet()) {
			TypeElement global = file.getValue().get(JSTypeUtil.getDefaultGlobalType());
			if (global != null && isLibrary(file.getKey())) {
				result.addAll(global.getProperties());
			}
		}
		return result;
	}

	/**
	 * @return the types the project's own files gave, their globals among them
	 */
	public List<TypeElement> getProjectTypes(Index index) {
		List<TypeElement> result = new ArrayList<TypeElement>();
		for (Map.Entry<String, Map<String, TypeElement>> file : getFiles(index).entrySet()) {
			if (!isLibrary(file.getKey())) {
				result.addAll(file.getValue().values());
			}
		}
		return result;
	}

	private static boolean isLibrary(String fileUri) {
		return fileUri.equals(JSIndexCacher.METADATA) || fileUri.endsWith(".sdocml");
	}

	/**
	 * @return every member of that name of any type
	 */
	public Collection<PropertyElement> getPossibleProperties(Index index, String name) {
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		for (Map<String, TypeElement> file : getFiles(index).values()) {
			for (TypeElement type : file.values()) {
				for (PropertyElement member : type.getProperties()) {
					if (name.equals(member.getName()) && !type.isInternal()) {
						result.add(member);
					}
				}
			}
		}
		return result;
	}

	/**
	 * @return the exports of a package imported by name
	 */
	public Collection<TypeElement> getProjectTypes(Index index, String moduleName) {
		return getTypes(index, moduleName + ".exports", true);
	}

	/**
	 * @return the types of each file of the core metadata and, with an index, of the project's
	 *         files and libraries, by file URI
	 */
	private static Map<String, Map<String, TypeElement>> getFiles(Index index) {
		Map<String, Map<String, Map<String, TypeElement>>> cacher = JSIndexCacher.getInstance().getCacher();
		Map<String, Map<String, TypeElement>> result = new LinkedHashMap<String, Map<String, TypeElement>>();
		for (String key : new String[] { JSIndexCacher.METADATA, index == null ? null : index.getRoot().toString() }) {
			Map<String, Map<String, TypeElement>> files = key == null ? null : cacher.get(key);
			if (files != null) {
				result.putAll(files);
			}
		}
		return result;
	}
}
