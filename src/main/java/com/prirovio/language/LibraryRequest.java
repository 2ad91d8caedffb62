/*
 * Library names for a project, whose libraries Project keeps by location.
 */
package com.prirovio.language;

public class LibraryRequest {
	public String projectPath;
	public String filePath;
	public String[] libraries;
}
