package io.dcloud.editor.html.contentassist.index;

import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.index.core.Index;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads HTML entries of a project index.
 */
public class HTMLIndexReader {

	/**
	 * @param name
	 *            the tag name as written, null for every element
	 */
	public List<ElementElement> getElements(Index index, String name) {
		List<ElementElement> result = new ArrayList<ElementElement>();
		for (Object element : index.query(HTMLIndexWriter.ELEMENT, name)) {
			result.add((ElementElement) element);
		}
		return result;
	}
}
