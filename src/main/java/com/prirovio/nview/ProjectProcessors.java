package com.prirovio.nview;

import com.prirovio.language.Project;

import java.io.File;

/**
 * Runs the project processors. No source kind of this program needs compiling, so the processors
 * leave every file as it is and report nothing done.
 */
public class ProjectProcessors {

	public static ProcessorResult processorProject(Project project, File srcDir, File destDir, boolean all,
			IProjectProcessor.Profile profile) {
		ProcessorResult result = new ProcessorResult();
		result.srcDir = srcDir;
		result.destDir = destDir;
		return result;
	}

	public static ProcessorResult processorFileInProject(Project project, File resource,
			IProjectProcessor.Profile profile) {
		return new ProcessorResult();
	}
}
