package com.prirovio.nview;

/**
 * Compiles the sources of a project, such as .nvue, .less or .scss files, into what a device runs.
 */
public interface IProjectProcessor {

	enum Profile {
		DEVELOPMENT, PRODUCTION
	}
}
