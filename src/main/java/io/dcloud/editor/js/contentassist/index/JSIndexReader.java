package io.dcloud.editor.js.contentassist.index;

import io.dcloud.index.core.Index;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads JavaScript entries of a project index.
 */
public class JSIndexReader {

	/**
	 * @param latest
	 *            a name given again takes the later element, else the first stays
	 * @return easycom name to the element name of its component
	 */
	public Map<String, String> getEasycoms(Index index, boolean latest) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		for (Object easycom : index.query(JSIndexWriter.EASYCOM, null)) {
			String[] parts = easycom.toString().split("=>", 2);
			if (parts.length == 2 && (latest || !result.containsKey(parts[0]))) {
				result.put(parts[0], parts[1]);
			}
		}
		return result;
	}
}
