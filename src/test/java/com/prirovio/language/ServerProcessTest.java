/*
 * Launches Main in a separate JVM using the current Java executable and classpath, a fresh IdeHost
 * on a free port and a new data folder, then talks to it over Thrift, through host requests or
 * through its stdin. start reads stdout until the announce line and parses the port from it, then
 * drains the rest on a daemon thread so the child is never blocked by a full pipe. With -pid it
 * returns at once, and the test reads the output itself. tearDown force-kills the process and
 * stops the host after every test.
 */
package com.prirovio.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.thrift.LanguageServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.junit.After;
import org.junit.Test;

import standin.IdeHost;

/**
 * Starts the server as the IDE does, as a child process, and watches it end.
 */
public class ServerProcessTest {

	private IdeHost host;
	private Process server;
	private BufferedReader out;

	private int start(String... args) throws Exception {
		// The host listens on a free port that is passed to the child as -hostPort, so the child
		// reports back to this test's host.
		int hostPort = TestServer.freePort();
		host = new IdeHost(new File(TestServer.INSTALL_DIR, "plugins").getAbsolutePath()).listen(hostPort);
		// Runs the java binary of the current JVM with this JVM's classpath, so the child loads
		// the same compiled classes.
		List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), "com.prirovio.language.Main", "-hostPort",
				String.valueOf(hostPort), "-data", Files.createTempDirectory("ls-data").toString(), "-installDir",
				TestServer.INSTALL_DIR.getAbsolutePath()));
		command.addAll(Arrays.asList(args));
		server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
		// In pipe mode no port is announced, so -1 is returned and the output stream is left for
		// the test to read.
		if (Arrays.asList(args).contains("-pid")) {
			return -1;
		}
		String line;
		while ((line = out.readLine()) != null) {
			if (line.startsWith("_STARTED_SUCESSED_:")) {
				// The port is the number that follows the announce prefix, which is matched
				// exactly as the server prints it.
				int port = Integer.parseInt(line.substring("_STARTED_SUCESSED_:".length()));
				drain();
				return port;
			}
		}
		// Reached when stdout ends before the announce line, which means the child exited early.
		throw new IllegalStateException("the server did not start");
	}

	private void drain() {
		// The daemon thread does not keep the JVM alive, and the read errors raised when the
		// process is killed are ignored.
		Thread t = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.destroyForcibly();
		}
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void startAnnouncesPortAndAnswersVersionAndPing() throws Exception {
		int port = start();
		try (TSocket socket = new TSocket("127.0.0.1", port)) {
			socket.open();
			LanguageServer.Client client = new LanguageServer.Client(new TBinaryProtocol(socket));
			// The server reports the fixed version 20170821, and ping answers 0.
			assertEquals(20170821, client.version());
			assertEquals(0, client.ping());
		}
	}

	@Test
	public void disabledAssistRefusesEditingCallsOnly() throws Exception {
		// With assist disabled, editing calls such as supportLanguage get status 500, while
		// server/env is still answered with 200.
		int port = start("-assist", "disable");
		assertEquals(500, IdeHost.send(port, "textDocument/supportLanguage", "{\"scope\":\"source.js\"}").status);
		assertEquals(200, IdeHost.send(port, "server/env", "{\"appData\":\"" + TestServer.INSTALL_DIR.getAbsolutePath() + "\"}").status);
	}

	@Test
	public void serverExitsWhenTheHostStops() throws Exception {
		start();
		// Stopping the host must make the server exit on its own within 20 seconds.
		host.stop();
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void closeEndsTheProcess() throws Exception {
		int port = start();
		try {
			IdeHost.send(port, "server/close", "{}");
		} catch (Exception e) {
			// the process may end before it replies
		}
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void pipeServesJsonLinesAndEndsWithItsInput() throws Exception {
		// Passing this JVM's pid selects the JSON-lines pipe mode on stdin and stdout.
		start("-pid", String.valueOf(ProcessHandle.current().pid()));
		Writer in = new OutputStreamWriter(server.getOutputStream(), StandardCharsets.UTF_8);
		JsonObject reply = null;
		// Sends up to 100 requests, 100 ms apart, until one reply body contains true; each request
		// has its own uuid, which comes back as requestId.
		for (int i = 0; i < 100 && (reply == null || !reply.get("jsonBody").getAsString().contains("true")); i++) {
			Thread.sleep(100);
			in.write("{\"uuid\":\"r" + i + "\",\"serviceName\":\"textDocument/supportLanguage\",\"jsonBody\":\"{\\\"scope\\\":\\\"source.js\\\"}\"}\n");
			in.flush();
			String line = out.readLine();
			// Lines that are not JSON objects are skipped until the reply line appears.
			while (!line.startsWith("{")) {
				line = out.readLine();
			}
			reply = JsonParser.parseString(line).getAsJsonObject();
			assertEquals("r" + i, reply.get("requestId").getAsString());
		}
		assertEquals("{\"support\":true}", reply.get("jsonBody").getAsString());
		// The process stays alive while stdin is open and must exit within 20 seconds once it is
		// closed.
		assertFalse(server.waitFor(1, TimeUnit.SECONDS));
		in.close();
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
	}
}
