package io.dcloud.index.core;

import java.net.URI;

/**
 * The index of one project.
 */
public class Index {

	private final URI fRoot;

	public Index(URI root) {
		fRoot = root;
	}

	public URI getRoot() {
		return fRoot;
	}
}
