package com.prirovio.language;

/**
 * The body of the calls that take a whole document: outline, folding, didChange.
 */
public class ReconcilerRequest {
	public String contents;
	public String scope;
	public String filePath;
	public String projectPath;
	public String nature;
}
