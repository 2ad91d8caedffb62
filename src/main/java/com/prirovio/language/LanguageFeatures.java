/*
 * Lists feature names for one scope and file path.
 */
package com.prirovio.language;

public class LanguageFeatures {
	public String[] features;
	public String scope;
	public String filePath;
}
