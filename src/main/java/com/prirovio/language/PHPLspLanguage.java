package com.prirovio.language;

import java.io.File;

/**
 * PHP served by an outside language server, one per project.
 */
public class PHPLspLanguage extends CommonLspLanguage {

	public PHPLspLanguage(String langId) {
		super(langId);
	}

	@Override
	protected void checkInstalled() {
		setInstalled(new File(getPluginPath(), "php-intellisense").exists());
	}

	@Override
	protected Transport getTransport() throws Exception {
		return TSLspLanguage.startNode(getPluginPath() + "/php-intellisense/node_modules/intelephense/lib/intelephense.js");
	}
}
