package com.prirovio.language;

import java.io.File;
import java.net.URI;

/**
 * The project of a request: its project folder, or for a file outside any project, the file
 * itself.
 */
public class ProjectBuilder {

	public static Project build(String projectPath, URI fileUri) {
		if (projectPath != null && !projectPath.isEmpty()) {
			return new Project(projectPath);
		}
		return ExternalFileProjects.get(fileUri);
	}

	public static Project build(String projectPath, String filePath) {
		return build(projectPath, filePath == null ? null : new File(filePath).toURI());
	}
}
