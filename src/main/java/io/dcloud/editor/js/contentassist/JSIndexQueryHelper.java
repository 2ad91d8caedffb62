package io.dcloud.editor.js.contentassist;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.index.core.Index;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	 * @return the parts of the type of that name
	 */
	public Collection<TypeElement> getTypes(Index index, String typeName, boolean project) {
		List<TypeElement> result = new ArrayList<TypeElement>();
		for (Map<String, TypeElement> file : getFiles(project ? index : null).values()) {
			TypeElement type = file.get(typeName);
			if (type != null) {
				result.add(type);
			}
		}
		return result;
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
			if (global != null && (file.getKey().equals(JSIndexCacher.METADATA) || file.getKey().endsWith(".sdocml"))) {
				result.addAll(global.getProperties());
			}
		}
		return result;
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
