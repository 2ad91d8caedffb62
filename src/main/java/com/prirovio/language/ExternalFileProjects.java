package com.prirovio.language;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The projects of files opened without a project, each rooted at the file itself.
 */
public class ExternalFileProjects {

	private static final Map<URI, Project> fProjects = new ConcurrentHashMap<URI, Project>();

	public static Project get(URI fileUri) {
		if (fileUri == null) {
			return new NullProject();
		}
		return fProjects.computeIfAbsent(fileUri, uri -> new Project(uri));
	}

	public static boolean contains(URI fileUri) {
		return fProjects.containsKey(fileUri);
	}
}
