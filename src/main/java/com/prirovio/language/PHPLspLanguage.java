package com.prirovio.language;

/**
 * PHP served by an outside language server, one per project.
 */
public class PHPLspLanguage extends CommonLspLanguage {

	public PHPLspLanguage(String langId) {
		super(langId);
	}
}
