/*
 * Finds the project pages that include a JS file through the editor's HTML index.
 */
package com.prirovio.core.utils;

import com.prirovio.language.Project;

import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class IndexUtil {

	/**
	 * The project pages that include the JS file.
	 */
	public static Set<String> getFileReference(Project project, String jsFile) {
		Set<String> pages = HTMLIndexQueryHelper.createIndexHelper(project, null)
				.getJSReferences(project.getIndex()).get(new File(jsFile).toURI().toString());
		// The index is keyed by file URI; a file nobody references yields a new empty set, never
		// null.
		return pages == null ? new HashSet<String>() : pages;
	}
}
