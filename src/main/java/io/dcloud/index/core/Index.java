package io.dcloud.index.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The index of one project: entries of a category and key, each owned by the document that
 * gave it.
 */
public class Index {

	private final URI fRoot;
	private final List<Object[]> fEntries = new ArrayList<Object[]>();

	public Index(URI root) {
		fRoot = root;
	}

	public URI getRoot() {
		return fRoot;
	}

	/**
	 * @return the path of the document relative to the root, the URI itself for one outside it
	 */
	public URI getRelativeDocumentPath(URI document) {
		return fRoot.relativize(document);
	}

	public synchronized void addEntry(String category, String key, Object value, URI document) {
		fEntries.add(new Object[] { category, key, value, document });
	}

	/**
	 * @param key
	 *            null for every key
	 * @return the values of the entries of the category and key, in the order they came
	 */
	public synchronized List<Object> query(String category, String key) {
		List<Object> result = new ArrayList<Object>();
		for (Object[] entry : fEntries) {
			if (entry[0].equals(category) && (key == null || key.equals(entry[1]))) {
				result.add(entry[2]);
			}
		}
		return result;
	}

	/**
	 * @return the values of the entries of the category that the document gave
	 */
	public synchronized List<Object> queryDocument(String category, URI document) {
		List<Object> result = new ArrayList<Object>();
		for (Object[] entry : fEntries) {
			if (entry[0].equals(category) && entry[3].equals(document)) {
				result.add(entry[2]);
			}
		}
		return result;
	}

	/**
	 * Drops the entries the document gave.
	 */
	public synchronized void removeDocument(URI document) {
		fEntries.removeIf(entry -> entry[3].equals(document));
	}
}
