package io.dcloud.index.core.build;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

/**
 * One document of a project, as a build indexes it.
 */
public class BuildContext {

	private final Project fProject;
	private final TextDocument fDocument;

	public BuildContext(Project project, TextDocument document) {
		fProject = project;
		fDocument = document;
	}
}
