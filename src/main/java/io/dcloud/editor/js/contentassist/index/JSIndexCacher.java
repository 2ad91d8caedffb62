package io.dcloud.editor.js.contentassist.index;

import io.dcloud.index.core.Index;

/**
 * Caches the JavaScript types of each indexed file, per project.
 */
public class JSIndexCacher {

	private static final JSIndexCacher INSTANCE = new JSIndexCacher();

	public static JSIndexCacher getInstance() {
		return INSTANCE;
	}

	/**
	 * Saves every project's cache.
	 */
	public void saveALL() {
	}

	public void removeCache(Index index, String fileUri) {
	}

	public boolean hasFileIndex(Index index, String fileUri) {
		return false;
	}
}
