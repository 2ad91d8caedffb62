package com.prirovio.language;

/**
 * The help page the IDE opens.
 */
public class Help {
	public String url;
}
