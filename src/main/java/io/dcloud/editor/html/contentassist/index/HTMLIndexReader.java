package io.dcloud.editor.html.contentassist.index;

import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.index.core.Index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reads HTML entries of a project index.
 */
public class HTMLIndexReader {

	/**
	 * @param name
	 *            the tag name as written, null for every element
	 */
	public List<ElementElement> getElements(Index index, String name) {
		return query(index, HTMLIndexWriter.ELEMENT, name);
	}

	public List<AttributeElement> getAttributes(Index index, String elementName) {
		return query(index, HTMLIndexWriter.ATTRIBUTE, elementName);
	}

	public List<EventElement> getEvents(Index index, String elementName) {
		return query(index, HTMLIndexWriter.EVENT, elementName);
	}

	/**
	 * @return the paths of the pages that import each page, by the URI of the page imported
	 */
	public Map<String, Set<String>> getPageReferences(Index index) {
		Map<String, Set<String>> result = new HashMap<String, Set<String>>();
		for (Object entry : index.query(HTMLIndexWriter.PAGE_REFERENCE, null)) {
			String[] reference = (String[]) entry;
			result.computeIfAbsent(reference[0], k -> new LinkedHashSet<String>()).add(reference[1]);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static <T> List<T> query(Index index, String category, String key) {
		List<T> result = new ArrayList<T>();
		for (Object value : index.query(category, key)) {
			result.add((T) value);
		}
		return result;
	}
}
