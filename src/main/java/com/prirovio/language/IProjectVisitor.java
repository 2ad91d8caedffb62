package com.prirovio.language;

import java.io.File;

import org.eclipse.core.runtime.CoreException;

public interface IProjectVisitor {

	/**
	 * @return true to go on with the walk
	 */
	boolean visit(File resource) throws CoreException;
}
