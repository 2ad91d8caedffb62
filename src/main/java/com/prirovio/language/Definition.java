package com.prirovio.language;

/**
 * A place a definition lies at. Offsets below zero mean no position.
 */
public class Definition {
	public String filePath;
	public String searchText;
	public int startOffset;
	public int endOffset;
	public int targetStartOffset = -1;
	public int targetEndOffset = -1;
}
