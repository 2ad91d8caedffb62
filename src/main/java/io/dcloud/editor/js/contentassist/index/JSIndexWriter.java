package io.dcloud.editor.js.contentassist.index;

import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.index.core.Index;

import java.net.URI;
import java.util.Set;

/**
 * Writes JavaScript entries of a document to the project index.
 */
public class JSIndexWriter {

	static final String EASYCOM = "js.easycom";

	public void writeType(Index index, TypeElement type, URI location) {
		index.addEntry("js.type", type.getName(), type, location);
	}

	/**
	 * @param paths
	 *            the modules the document requires
	 */
	public void writeRequires(Index index, Set<String> paths, URI location) {
		for (String path : paths) {
			index.addEntry("js.require", path, path, location);
		}
	}

	/**
	 * @param easycom
	 *            "name=&gt;element"
	 */
	public void writeEasycom(Index index, String easycom, URI location) {
		index.addEntry(EASYCOM, easycom, easycom, location);
	}
}
