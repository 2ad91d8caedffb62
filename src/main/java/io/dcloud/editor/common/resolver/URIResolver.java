package io.dcloud.editor.common.resolver;

import java.io.File;
import java.net.URI;

/**
 * Resolves relative paths against the file that writes them.
 */
public class URIResolver implements IPathResolver {

	private final URI fBase;

	public URIResolver(URI base) {
		fBase = base;
	}

	/**
	 * @return the existing file a "./" or "../" path names; null for a package name or a missing file
	 */
	@Override
	public URI resolveURI(String path) {
		if (fBase == null || !path.startsWith(".")) {
			return null;
		}
		URI resolved = fBase.resolve(path);
		return "file".equals(resolved.getScheme()) && new File(resolved).isFile() ? resolved : null;
	}
}
