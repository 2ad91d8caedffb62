package io.dcloud.index.core;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the index of every open project.
 */
public class IndexManager {

	private static final IndexManager INSTANCE = new IndexManager();

	private final Map<URI, Index> fIndexes = new ConcurrentHashMap<URI, Index>();

	public static IndexManager instance() {
		return INSTANCE;
	}

	public Index getIndex(URI root) {
		return root == null ? null : fIndexes.computeIfAbsent(root, Index::new);
	}

	public void removeIndex(URI root) {
		fIndexes.remove(root);
	}

	public boolean isExistsUri(URI root) {
		return fIndexes.containsKey(root);
	}

	/**
	 * The participants that index a file of this name.
	 */
	public List<IFileStoreIndexingParticipant> getIndexParticipants(String fileName) {
		return new ArrayList<IFileStoreIndexingParticipant>();
	}
}
