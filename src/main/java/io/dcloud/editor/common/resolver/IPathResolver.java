package io.dcloud.editor.common.resolver;

import java.net.URI;

/**
 * Resolves a path written in a file.
 */
public interface IPathResolver {

	/**
	 * @return the file the path names, or null when there is none
	 */
	URI resolveURI(String path);
}
