package com.prirovio.language;

public class OpenHelpRequest {
	public String contents;
	public String scope;
	public String filePath;
	public String projectPath;
	public String nature;
	public int offset;
}
