package com.prirovio.pack.core;

/**
 * Body of package/export: the project's code with its manifest is written to exportCodeDir.
 */
public class ExportAppRequest {

	public String exportCodeDir;

	public boolean needConfusion;

	public String nodePath;

	public String appid;

	public String project;

	public String nature;

	public String compilePath;
}
