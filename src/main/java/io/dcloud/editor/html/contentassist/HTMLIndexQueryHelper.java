package io.dcloud.editor.html.contentassist;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.common.index.IReferIndexQueryHelper;
import io.dcloud.editor.html.contentassist.index.HTMLIndexReader;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.index.core.Index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads the HTML entries of a project index.
 */
public class HTMLIndexQueryHelper implements IReferIndexQueryHelper {

	public static HTMLIndexQueryHelper createIndexHelper(Project project, TextDocument document) {
		return new HTMLIndexQueryHelper();
	}

	/**
	 * @return the elements that the project's documents define
	 */
	public List<ElementElement> getElements(Index index) {
		return new HTMLIndexReader().getElements(index, null);
	}

	/**
	 * Maps a JS file's URI to the project pages that include it.
	 */
	@Override
	public Map<String, Set<String>> getJSReferences(Index index) {
		return new HashMap<String, Set<String>>();
	}

	public Map<String, Set<String>> getJSReferences(Project project) {
		return getJSReferences(project.getIndex());
	}

	/**
	 * Maps a file's URI to the pages that reference it.
	 */
	public Map<String, Set<String>> getUxPageReferences(Index index) {
		return new HashMap<String, Set<String>>();
	}
}
