package com.prirovio.language;

/**
 * TypeScript served by an outside language server.
 */
public class TSLspLanguage extends CommonLspLanguage {

	public TSLspLanguage(String langId) {
		super(langId);
	}
}
