/*
 * Unlike CompletionRequest, activeChar here is a char and the px2rem and px2upx proportions are
 * doubles; range_start and range_length are plain ints.
 */
package com.prirovio.language;

/**
 * The settings of one completion request.
 */
public class Options {
	public int offset;
	public String prefix;
	public String projectPath;
	public String projectNature;
	public char activeChar;
	public int range_start;
	public int range_length;
	public boolean autoActivated;
	public int px2remDecimalLength;
	public boolean px2remEnabel;
	public double px2remProportion;
	public int px2upxDecimalLength;
	public boolean px2upxEnabel;
	public double px2upxProportion;
}
