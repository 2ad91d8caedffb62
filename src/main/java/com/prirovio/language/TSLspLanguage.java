package com.prirovio.language;

import java.io.File;
import java.io.IOException;

/**
 * TypeScript served by an outside language server.
 */
public class TSLspLanguage extends CommonLspLanguage {

	public TSLspLanguage(String langId) {
		super(langId);
	}

	@Override
	protected void checkInstalled() {
		setInstalled(new File(getPluginPath(), "typescript-server").exists());
	}

	@Override
	protected Transport getTransport() throws Exception {
		return startNode(getPluginPath() + "/typescript-server/node_modules/typescript-language-server/lib/cli.mjs");
	}

	/**
	 * Runs the script with the plugin's node in stdio mode and hands over its streams; its error
	 * output goes to ours.
	 */
	static Transport startNode(String script) throws IOException {
		Process process = new ProcessBuilder(LanguageServer.getNodePath(), script, "--stdio")
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Transport transport = new Transport();
		transport.input = process.getInputStream();
		transport.output = process.getOutputStream();
		return transport;
	}
}
