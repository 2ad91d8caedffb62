/*
 * Carries a document's contents, scope, paths and selection bounds.
 */
package com.prirovio.language;

public class CommentRequest {
	public String contents;
	public String scope;
	public String filePath;
	public String projectPath;
	public int selectionStart;
	public int selectionEnd;
}
