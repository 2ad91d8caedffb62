/*
 * Tests the TypeScript and PHP language servers, which the server launches as node child processes
 * from the installation's plugin folders. Tests trigger a start with workbench/onevent events
 * (Language, FileOpen or Plugin), then repeat editing requests through awaitReply until a reply
 * holds the expected text. servers counts child processes whose command line contains a script
 * path, which lets a test check that a server starts only once and that it ends. assumeInstalled
 * skips a test when node or the npm package is missing, and every request names files under
 * PROJECT.
 */
package com.prirovio.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TypeScript and PHP through the npm language servers in the stand-in installation; skipped where
 * node or those packages are absent.
 */
public class LspLanguagesTest {

	/**
	 * Script paths relative to the plugins folder; they also serve as substrings for finding the
	 * matching child process by its command line.
	 */
	private static final String TS = "typescript-server/node_modules/typescript-language-server/lib/cli.mjs";
	private static final String PHP = "php-intellisense/node_modules/intelephense/lib/intelephense.js";
	/**
	 * Kept absolute so that the paths sent in request bodies match the lib.php written into it.
	 */
	private static final File PROJECT = new File("target/lsp-project").getAbsoluteFile();

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		PROJECT.mkdirs();
	}

	@Test
	public void languageEventStartsTheTsServerOnce() throws Exception {
		// The second Language event must not start a second process.
		startTs();
		startTs();
		assertEquals(1, servers(TS));
	}

	@Test
	public void tsCompletionListsStringMembers() throws Exception {
		startTs();
		// Offset 15 is the end of `let s = "a"; s.`, so completion is asked right after the dot.
		awaitReply("textDocument/completion", request("source.ts", "a.ts", "let s = \"a\"; s.", 15), "\"displayName\":\"charAt\"");
	}

	@Test
	public void tsFuncDetailGivesTheSignature() throws Exception {
		startTs();
		// Each parametersInfo entry has the form name~~~type~~~; offsets 22 and 27 are the ends of
		// the two texts, just after the opening parenthesis, and toUpperCase answers with an empty
		// list.
		awaitReply("textDocument/jsfuncdetail", request("source.ts", "a.ts", "let s = \"a\"; s.charAt(", 22),
				"{\"returnTypes\":\" string\",\"parametersInfo\":[\"pos:~~~number~~~");
		awaitReply("textDocument/jsfuncdetail", request("source.ts", "a.ts", "let s = \"a\"; s.toUpperCase(", 27),
				"{\"returnTypes\":\" string\",\"parametersInfo\":[]}");
	}

	@Test
	public void tsDefinitionFindsTheLocalFunction() throws Exception {
		startTs();
		// "function foo() {}\n" is 18 characters, so offset 19 falls inside the call to foo, and
		// the target 9 to 12 is the name foo after "function ".
		awaitReply("textDocument/gotoDefinition", request("source.ts", "a.ts", "function foo() {}\nfoo();", 19),
				"\"targetStartOffset\":9,\"targetEndOffset\":12");
	}

	@Test
	public void tsServerThatEndedIsDroppedAndTheIdeTold() throws Exception {
		startTs();
		// Kills each TS server process and waits for it to exit, so the next request meets a
		// server that has already ended.
		ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains(TS)).forEach(p -> {
			p.destroy();
			p.onExit().join();
		});
		int mark;
		synchronized (TestServer.host) {
			mark = TestServer.host.received.size();
		}
		// A request to the dead server drops its registration, making getLanguage return null, and
		// sends the host an info message that mentions the IOException.
		TestServer.execute("textDocument/completion", request("source.ts", "a.ts", "let s = \"a\"; s.", 15));
		assertNull(LanguageServer.getLanguage("source.ts"));
		synchronized (TestServer.host) {
			assertTrue(TestServer.host.received.subList(mark, TestServer.host.received.size()).stream()
					.anyMatch(r -> r.serviceName.equals("workbench/showInfoMessage") && r.jsonBody.contains("IOException")));
		}
	}

	@Test
	public void pluginEventStopsTheTsServerAndStartsItAgain() throws Exception {
		startTs();
		// Operator -1 removes the plugin, after which source.ts falls back to the same language
		// object as source.js; operator 1 brings the server back.
		event("{\"type\":\"Plugin\",\"plugin\":\"typescript-server\",\"operator\":-1}");
		assertSame(LanguageServer.getLanguage("source.js"), LanguageServer.getLanguage("source.ts"));
		await(() -> servers(TS) == 0, "the server ends");
		event("{\"type\":\"Plugin\",\"plugin\":\"typescript-server\",\"operator\":1}");
		awaitReply("textDocument/gotoDefinition", request("source.ts", "a.ts", "function foo() {}\nfoo();", 19),
				"\"targetStartOffset\":9");
	}

	@Test
	public void phpFileOpenStartsTheServerForTheProject() throws Exception {
		openPhp();
		awaitReply("textDocument/gotoDefinition",
				request("source.php", "a.php", "<?php\nfunction hello() { return 1; }\nhello();\n", 39),
				"\"targetStartOffset\":6,\"targetEndOffset\":36");
	}

	@Test
	public void phpCompletionAndFuncDetailComeFromTheServer() throws Exception {
		openPhp();
		// The project's files are indexed after the server's stubs; a completion asked for while it
		// indexes is given again for the same word.
		awaitReply("textDocument/gotoDefinition", request("source.php", "a.php", "<?php\nshout('x');\n", 8), "lsp-project/lib.php\"");
		String code = "<?php\nclass G { function hello() {} }\nfunction greet(string $n) {}\n$g = new G();\n";
		// Each offset is code.length() plus the length of the typed tail, so the cursor sits at
		// the end of the text.
		awaitReply("textDocument/completion", request("source.php", "a.php", code + "gre", code.length() + 3), "\"displayName\":\"greet\"");
		awaitReply("textDocument/completion", request("source.php", "a.php", code + "str_re", code.length() + 6),
				"\"displayName\":\"str_replace\"");
		awaitReply("textDocument/completion", request("source.php", "a.php", code + "$g->", code.length() + 4), "\"displayName\":\"hello\"");
		awaitReply("textDocument/jsfuncdetail", request("source.php", "a.php", code + "greet(", code.length() + 6),
				"\"parametersInfo\":[\"$n~~~string~~~");
		// Untyped parameters have no type; Gson writes "=" as \u003d.
		awaitReply("textDocument/jsfuncdetail", request("source.php", "a.php", code + "shout(", code.length() + 6),
				"\"parametersInfo\":[\"$s~~~~~~");
		awaitReply("textDocument/jsfuncdetail", request("source.php", "a.php", code + "shout(", code.length() + 6),
				"\"$n \\u003d 1~~~~~~");
	}

	private static void startTs() throws Exception {
		assumeInstalled(TS);
		// Waits until the registered language for source.ts is the TS LSP language, not a
		// fallback.
		event("{\"type\":\"Language\",\"language\":\"source.ts\"}");
		await(() -> LanguageServer.getLanguage("source.ts") instanceof TSLspLanguage, "the server starts");
	}

	/** Opens a .php file of the project, which starts the PHP server; lib.php is there before it starts. */
	private static void openPhp() throws Exception {
		assumeInstalled(PHP);
		// lib.php is written before the FileOpen event, so it exists when the server first indexes
		// the project.
		Files.writeString(new File(PROJECT, "lib.php").toPath(), "<?php\nfunction shout($s, $n = 1) { return $s; }\n");
		// Gson quotes the paths and escapes any backslashes, so Windows paths stay valid JSON.
		event("{\"type\":\"FileOpen\",\"filePath\":" + new Gson().toJson(new File(PROJECT, "a.php").getPath())
				+ ",\"projectPath\":" + new Gson().toJson(PROJECT.getPath()) + "}");
	}

	private static void assumeInstalled(String script) throws Exception {
		boolean node;
		try {
			// The check relies on the exit code of node --version; an IOException means no node
			// executable was found.
			node = new ProcessBuilder("node", "--version").start().waitFor() == 0;
		} catch (IOException e) {
			node = false;
		}
		Assume.assumeTrue("node is not on the PATH", node);
		Assume.assumeTrue(script + " is missing: run npm install in its plugin folder",
				new File(TestServer.INSTALL_DIR, "plugins/" + script).exists());
	}

	private static void event(String json) throws Exception {
		// Every event is expected to be answered with an empty JSON object.
		assertEquals("{}", TestServer.execute("workbench/onevent", json).jsonBody);
	}

	private static String request(String scope, String file, String contents, int offset) {
		Map<String, Object> body = new HashMap<String, Object>();
		body.put("scope", scope);
		body.put("filePath", new File(PROJECT, file).getPath());
		body.put("projectPath", PROJECT.getPath());
		body.put("contents", contents);
		body.put("offset", offset);
		// The prefix is empty, so the servers work from contents and offset alone.
		body.put("prefix", "");
		return new Gson().toJson(body);
	}

	private static long servers(String script) {
		// Only direct children of this JVM are counted.
		return ProcessHandle.current().children().filter(p -> p.info().commandLine().orElse("").contains(script)).count();
	}

	/**
	 * Repeats the request until the reply holds the text: a server answers only once it has started
	 * and loaded, and a request it does not answer within 5 seconds gets nothing.
	 */
	private static void awaitReply(String service, String body, String expected) throws Exception {
		// String.valueOf turns a null body into "null", so an unanswered request simply fails the
		// check and is tried again.
		await(() -> String.valueOf(TestServer.execute(service, body).jsonBody).contains(expected), service + " gives " + expected);
	}

	private static void await(Callable<Boolean> condition, String what) throws Exception {
		// Polls every 300 ms for up to 60 seconds, which leaves time for the servers to start and
		// index.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(300);
		}
	}
}
