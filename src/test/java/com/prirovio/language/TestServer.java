/*
 * Starts one language server in this JVM through Main.main, with an IdeHost listening on a free
 * port, and lets tests call services directly through an RPCHandler instead of a socket. start is
 * synchronized and returns at once after the first call; it polls supportLanguage for source.js
 * until the reply is true or 30 seconds pass. Tests read the requests the server sent to the host
 * through host.received, under the host's lock.
 */
package com.prirovio.language;

import com.prirovio.thrift.Request;
import com.prirovio.thrift.Response;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import standin.IdeHost;

/**
 * The server started once in this JVM through Main, with the stand-in IDE host listening, so that
 * tests can send requests the way the IDE does.
 */
public class TestServer {

	public static final File INSTALL_DIR = new File("stubs/install");
	/**
	 * Null until start has run; the null check in start is what makes later calls do nothing.
	 */
	static IdeHost host;
	private static final RPCHandler handler = new RPCHandler();

	public static synchronized void start() throws Exception {
		if (host != null) {
			return;
		}
		int hostPort = freePort();
		host = new IdeHost(new File(INSTALL_DIR, "plugins").getAbsolutePath()).listen(hostPort);
		File data = Files.createTempDirectory("ls-data").toFile();
		Main.main(new String[] { "-hostPort", String.valueOf(hostPort), "-data", data.getPath(), "-installDir",
				INSTALL_DIR.getAbsolutePath() });
		long end = System.currentTimeMillis() + 30000;
		while (!"{\"support\":true}".equals(execute("textDocument/supportLanguage", "{\"scope\":\"source.js\"}").jsonBody)) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("the server did not start");
			}
			Thread.sleep(100);
		}
	}

	public static Response execute(String serviceName, String jsonBody) throws Exception {
		Request request = new Request();
		// The uuid is the hex form of nanoTime, which gives each request a distinct id within a
		// run.
		request.uuid = Long.toHexString(System.nanoTime());
		request.serviceName = serviceName;
		request.jsonBody = jsonBody;
		return handler.execute(request);
	}

	public static int freePort() throws Exception {
		// Port 0 lets the system choose a free port, and the socket is closed before returning so
		// the caller can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
