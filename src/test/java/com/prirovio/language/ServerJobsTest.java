/*
 * Checks server-level services on the shared in-JVM TestServer: language and feature support
 * queries, the data folder change through server/env, and unicloud/printlog. Each test sends JSON
 * through TestServer.execute and compares the raw reply body or the status.
 */
package com.prirovio.language;

import static org.junit.Assert.assertEquals;

import com.prirovio.thrift.Response;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	@Test
	public void supportLanguageAnswersForRegisteredScopesOnly() throws Exception {
		assertEquals("{\"support\":true}", TestServer.execute("textDocument/supportLanguage", "{\"scope\":\"source.js\"}").jsonBody);
		assertEquals("{\"support\":false}", TestServer.execute("textDocument/supportLanguage", "{\"scope\":\"source.nope\"}").jsonBody);
	}

	@Test
	public void supportFeaturesNeedsEveryListedFeature() throws Exception {
		// Support holds only when the scope supports every listed feature; an empty list is true,
		// while a missing features field and an unknown scope are both false.
		assertEquals("{\"support\":true}", TestServer.execute("textDocument/supportFeatures",
				"{\"scope\":\"text.html.basic\",\"features\":[\"OutlineFeature\",\"FoldFeature\"]}").jsonBody);
		assertEquals("{\"support\":true}", TestServer.execute("textDocument/supportFeatures",
				"{\"scope\":\"text.html.basic\",\"features\":[]}").jsonBody);
		assertEquals("{\"support\":false}", TestServer.execute("textDocument/supportFeatures",
				"{\"scope\":\"text.html.basic\"}").jsonBody);
		assertEquals("{\"support\":false}", TestServer.execute("textDocument/supportFeatures",
				"{\"scope\":\"source.nope\",\"features\":[\"FoldFeature\"]}").jsonBody);
	}

	@Test
	public void envMovesTheDataFolderOnlyToAnExistingOne() throws Exception {
		// LanguageServer.appDataDir is static, so the change made here stays in effect for later
		// tests in the same JVM.
		File data = Files.createTempDirectory("ls-env").toFile();
		Response response = TestServer.execute("server/env", "{\"appData\":\"" + data.getPath() + "\"}");
		assertEquals(200, response.status);
		assertEquals(data.getPath(), LanguageServer.appDataDir);
		// A folder that does not exist still gets status 200, but appDataDir keeps its earlier
		// value.
		assertEquals(200, TestServer.execute("server/env", "{\"appData\":\"" + data.getPath() + "/missing\"}").status);
		assertEquals(data.getPath(), LanguageServer.appDataDir);
	}

	@Test
	public void printlogAnswersEmptyObject() throws Exception {
		// The log field holds an escaped newline, so the message spans two lines.
		Response response = TestServer.execute("unicloud/printlog", "{\"requestId\":\"r1\",\"functionName\":\"f\",\"log\":\"a\\nb\"}");
		assertEquals(200, response.status);
		assertEquals("{}", response.jsonBody);
	}
}
