package com.prirovio.language;

/**
 * The edit that comments or uncomments a selection: the text that replaces a range of the
 * document.
 */
public class CommentResult {
	public String replaceString;
	public int replaceOffset;
	public int replaceLength;
}
