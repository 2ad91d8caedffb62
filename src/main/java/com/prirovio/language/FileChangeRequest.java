/*
 * Names a project's changed files, its nature and a canPush flag.
 */
package com.prirovio.language;

public class FileChangeRequest {
	public String projectPath;
	public String projectNatureId;
	public String[] files;
	public boolean canPush;
}
