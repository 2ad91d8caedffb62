package io.dcloud.editor.common.index;

import io.dcloud.index.core.Index;

import java.util.Map;
import java.util.Set;

/**
 * Reads which pages of a project include which scripts.
 */
public interface IReferIndexQueryHelper {

	/**
	 * @return the URI of each script with the project-relative paths of the pages that include it
	 */
	Map<String, Set<String>> getJSReferences(Index index);
}
