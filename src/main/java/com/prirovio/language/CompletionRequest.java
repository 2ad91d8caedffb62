/*
 * Plain request fields; the px2rem and px2upx proportions arrive as strings, while Options holds
 * them as doubles.
 */
package com.prirovio.language;

/**
 * The body of textDocument/completion and textDocument/jsfuncdetail.
 */
public class CompletionRequest {
	public String contents;
	public String scope;
	public String filePath;
	public String prefix;
	public String projectPath;
	public String nature;
	public int offset;
	/**
	 * The typed character as an int; Options keeps a char.
	 */
	public int activeChar;
	public boolean autoActivated;
	public boolean px2remEnabel;
	public boolean px2upxEnabel;
	public int px2remDecimalLength;
	public int px2upxDecimalLength;
	public String px2remProportion;
	public String px2upxProportion;
}
