package io.dcloud.index.core.build;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.index.core.BuildContextType;

/**
 * One document of a project, as a build indexes it.
 */
public class BuildContext {

	private final Project fProject;
	private final TextDocument fDocument;
	private BuildContextType fContextType = BuildContextType.ALL;
	private boolean fNeedSleep;

	public BuildContext(Project project, TextDocument document) {
		fProject = project;
		fDocument = document;
	}

	public Project getProject() {
		return fProject;
	}

	public TextDocument getDocument() {
		return fDocument;
	}

	public BuildContextType getContextType() {
		return fContextType;
	}

	public void setContextType(BuildContextType contextType) {
		fContextType = contextType;
	}

	/**
	 * @return true in a build of the whole project, which pauses now and then
	 */
	public boolean isNeedSleep() {
		return fNeedSleep;
	}

	public void setNeedSleep(boolean needSleep) {
		fNeedSleep = needSleep;
	}
}
