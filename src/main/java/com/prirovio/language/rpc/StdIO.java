package com.prirovio.language.rpc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A script run by an executable as a child process; its standard error goes to ours.
 */
public class StdIO {

	private final Process fProcess;

	public StdIO(String executable, String script) throws IOException {
		fProcess = new ProcessBuilder(executable, script).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	public InputStream getInputStream() {
		return fProcess.getInputStream();
	}

	public OutputStream getOutputStream() {
		return fProcess.getOutputStream();
	}
}
