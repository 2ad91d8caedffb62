package com.prirovio.nview;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the processors did to a project: paths relative to srcDir and destDir.
 */
public class ProcessorResult {
	public File srcDir;
	public File destDir;
	public List<String> compileSrcFiles = new ArrayList<String>();
	public List<String> compileDestFiles = new ArrayList<String>();
	public List<String> sourceMapFiles = new ArrayList<String>();
	/**
	 * The output to delete on the device when its source was deleted.
	 */
	public String deleteDestFile;
	/**
	 * The messages of the compilers that failed.
	 */
	public List<String> errors = new ArrayList<String>();

	/**
	 * True when no processor handled anything.
	 */
	public boolean isEmpty() {
		return compileSrcFiles.isEmpty() && compileDestFiles.isEmpty() && deleteDestFile == null;
	}
}
