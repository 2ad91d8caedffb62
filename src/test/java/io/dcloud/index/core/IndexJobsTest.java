/*
 * Drives the language server through its service requests and checks what the project index then
 * holds. Each test writes its own project into a fresh temporary folder, opens or changes it with
 * requests, and reads names back through IndexManager and JSIndexQueryHelper. Indexing finishes
 * after the request returns, so the helpers poll until an expected name appears. IndexManager and
 * JSIndexCacher are singletons shared by all tests, and the server is started once for the class.
 * The last test runs a second server in a child process to check that a saved index is read back.
 */
package io.dcloud.index.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirovio.language.TestServer;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class IndexJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once before any test; every request below goes through this server.
		TestServer.start();
	}

	/**
	 * Arguments come in pairs of relative path and contents. For example, ("store/index.js",
	 * "...") creates the store folder and then writes the file. An odd count fails on the missing
	 * contents.
	 */
	private static File project(String... files) throws Exception {
		File dir = Files.createTempDirectory("index").toFile();
		for (int i = 0; i < files.length; i += 2) {
			new File(dir, files[i]).getParentFile().mkdirs();
			Files.write(new File(dir, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return dir;
	}

	private static File vueProject() throws Exception {
		return project("a.js", "function add(x, y) { return x + y }", "b.vue",
				"<template><view/></template>\n<script>\nexport default { data() { return { n: 1 } }, methods: { go() {} } }\n</script>");
	}

	/**
	 * Only the reply body is returned; callers that need the status call TestServer.execute
	 * directly.
	 */
	private static String send(String service, Object body) throws Exception {
		return TestServer.execute(service, body.toString()).jsonBody;
	}

	private static String paths(File... dirs) {
		// Builds a JSON array of folder paths, the body that the workspace requests take.
		JsonArray array = new JsonArray();
		for (File dir : dirs) {
			array.add(dir.getPath());
		}
		return array.toString();
	}

	/**
	 * @return the names of the globals the file gave, once the index has them
	 */
	private static List<String> globals(URI root, File file, String expected) throws Exception {
		// A file's globals are read as the properties it gives the type named Window.
		return members(root, file, "Window", expected);
	}

	/**
	 * @return the names of the members the file gave the type, once the index has the expected one
	 */
	private static List<String> members(URI root, File file, String typeName, String expected) throws Exception {
		// The list is rebuilt on each call. When no index exists for the root, the result is an
		// empty list instead of an error. Only properties of types named exactly typeName, among
		// those the file contributes, are kept.
		Supplier<List<String>> names = () -> {
			List<String> result = new ArrayList<String>();
			Index index = IndexManager.instance().isExistsUri(root) ? IndexManager.instance().getIndex(root) : null;
			for (TypeElement type : index == null ? new ArrayList<TypeElement>() : new JSIndexQueryHelper().getTypes(index, file.toURI())) {
				for (PropertyElement property : typeName.equals(type.getName()) ? type.getProperties() : new ArrayList<PropertyElement>()) {
					result.add(property.getName());
				}
			}
			return result;
		};
		// Polls every 50 ms for up to 20 seconds. The final snapshot is returned even on timeout,
		// so a slow or failed index shows up as a mismatch in the caller's assertion.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !names.get().contains(expected) && System.nanoTime() < end;) {
			Thread.sleep(50);
		}
		return names.get();
	}

	@Test
	public void openRebuildAndRemoveProjects() throws Exception {
		File dir = vueProject();
		assertEquals(200, TestServer.execute("workspace/openProjects", paths(dir)).status);
		// Only a.js's types are queried, so the result holds add alone.
		assertEquals("[add]", globals(dir.toURI(), new File(dir, "a.js"), "add").toString());
		assertEquals("{\"support\":true}", send("textDocument/supportFeatures",
				"{\"filePath\":\"" + new File(dir, "a.js") + "\",\"features\":[\"IndexFeature\"]}"));
		// The index object is kept so the test can show the rebuild replaces it rather than
		// refilling it.
		Index before = IndexManager.instance().getIndex(dir.toURI());
		// A folder in the list that does not exist neither stops the rebuild nor changes the empty
		// reply.
		assertEquals("{}", send("workspace/rebuildproject", paths(dir, new File(dir, "missing"))));
		assertTrue(before != IndexManager.instance().getIndex(dir.toURI()));
		// The new index fills asynchronously, so it is polled again.
		assertEquals("[add]", globals(dir.toURI(), new File(dir, "a.js"), "add").toString());
		send("workspace/removeProjects", paths(dir));
		assertFalse(IndexManager.instance().isExistsUri(dir.toURI()));
		// Removing a project drops both its index and its cache entry.
		assertFalse(JSIndexCacher.getInstance().isExistCache(dir.toURI().toString()));
		// Opening a missing folder is still answered with status 200.
		assertEquals(200, TestServer.execute("workspace/openProjects", paths(new File(dir, "missing"))).status);
	}

	@Test
	public void changesIndexTheEditorTextAndTheChangedFiles() throws Exception {
		File dir = vueProject();
		File a = new File(dir, "a.js");
		JsonObject change = new JsonObject();
		// The editor text differs from the file on disk, and the index must take the editor text:
		// it gets add and sub, though the file only has add.
		change.addProperty("contents", "function add(x, y) { return x + y }\nfunction sub(x, y){}");
		change.addProperty("scope", "source.js");
		change.addProperty("filePath", a.getPath());
		change.addProperty("projectPath", dir.getPath());
		send("textDocument/didChange", change);
		assertEquals("[add, sub]", globals(dir.toURI(), a, "sub").toString());
		// After the disk change the file is read again and its old entries are replaced, leaving
		// only mul.
		Files.write(a.toPath(), "function mul(x, y){}".getBytes(StandardCharsets.UTF_8));
		send("project/filechanged", "{\"projectPath\":\"" + dir + "\",\"files\":[\"" + a + "\"]}");
		assertEquals("[mul]", globals(dir.toURI(), a, "mul").toString());
	}

	@Test
	public void librariesAreListedAddedAndRemoved() throws Exception {
		File dir = vueProject();
		// The unknown name "nope" does not appear in the reply. The reply lists the five known
		// libraries, all off before any is added.
		String request = "{\"projectPath\":\"" + dir + "\",\"libraries\":[\"vue.2.x\",\"nope\"]}";
		assertEquals("{\"nodejs.10.x\":false,\"vuex.3.x\":false,\"vuerouter.3.x\":false,\"vue.3.x\":false,\"vue.2.x\":false}",
				send("project/libraries", request));
		send("project/addlibraries", request);
		// The library's declarations are indexed from its file in the install folder, so its
		// globals are looked up under that file's URI.
		File library = new File(TestServer.INSTALL_DIR, "plugins/ls/data/javascript/libraries/vue.2.x.sdocml").getAbsoluteFile();
		assertTrue(globals(dir.toURI(), library, "Vue").contains("Vue"));
		assertTrue(send("project/libraries", request).contains("\"vue.2.x\":true"));
		send("project/removelibraries", request);
		assertTrue(send("project/libraries", request).contains("\"vue.2.x\":false"));
		// Removing the library also removes the library file's entry from the project index.
		assertFalse(JSIndexCacher.getInstance().hasFileIndex(IndexManager.instance().getIndex(dir.toURI()), library.toURI().toString()));
	}

	@Test
	public void storesVueOptionsLambdaArgumentsAndBrokenLibrariesAreIndexed() throws Exception {
		// store/index.js exports a value and calls new Vuex.Store. a.js passes a Date and a string
		// to an immediately called function. lib.sdocml is a declaration file from which no types
		// are expected.
		File dir = project("store/index.js", "export const Store = 1;\nnew Vuex.Store({})", "a.js",
				"(function(a, b) { a.x = 1; b.y = 2 })(new Date(), 'text')", "lib.sdocml",
				"<javascript><class type=\"Lib\"><property name=\"p\" type=\"String\"/></class><alias name=\"L\"/></javascript>");
		send("workspace/openProjects", paths(dir));
		File store = new File(dir, "store/index.js");
		// The module's exports are gathered on a type named after its path without the extension.
		assertEquals("[Store]", members(dir.toURI(), store, "store/index.exports", "Store").toString());
		Index index = IndexManager.instance().getIndex(dir.toURI());
		// The store module is recorded under the "js.vuex.store" category, by that same path.
		assertEquals("[store/index]", index.queryDocument("js.vuex.store", store.toURI()).toString());
		// a takes the type of its argument, so assigning a.x adds x to Date.
		assertEquals("[x]", members(dir.toURI(), new File(dir, "a.js"), "Date", "x").toString());
		// the store is indexed by now, so the file using it is added after
		File main = new File(dir, "main.js");
		Files.write(main.toPath(), "import store from './store'\nfunction f1() {}\nvar options = { el: '#app' }\nnew Vue(options)\nnew Vue({ store })"
				.getBytes(StandardCharsets.UTF_8));
		send("project/filechanged", "{\"projectPath\":\"" + dir + "\",\"files\":[\"" + main + "\"]}");
		// The imported store, the function and the variable are globals in source order; the new
		// Vue calls add none.
		assertEquals("[store, f1, options]", globals(dir.toURI(), main, "f1").toString());
		// Passing the store to new Vue gives Vue a $store member.
		assertEquals("[$store]", members(dir.toURI(), main, "Vue", "$store").toString());
		URI lib = new File(dir, "lib.sdocml").toURI();
		// Waits until lib.sdocml has a file index at all. The empty result below then means no
		// types were taken from it, not that indexing was still pending.
		for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !JSIndexCacher.getInstance().hasFileIndex(index, lib.toString())
				&& System.nanoTime() < end;) {
			Thread.sleep(50);
		}
		assertEquals("[]", new JSIndexQueryHelper().getTypes(index, lib).toString());
	}

	@Test
	public void metadataGivesTheCoreGlobals() throws Exception {
		// The request needs no body. The reply includes core globals such as console, Math and
		// parseInt, the last of them as a function.
		String metadata = send("javascript/metadata", "");
		assertTrue(metadata, metadata.contains("\"displayName\":\"console\"") && metadata.contains("\"displayName\":\"Math\"")
				&& metadata.contains("\"type\":\"FUNCTION\",\"displayName\":\"parseInt\""));
	}

	@Test
	public void openingAVueFileAddsVueAndExternalFilesComeAndGo() throws Exception {
		File dir = vueProject();
		// Opening a component file is reported as a workbench event, not as a project open.
		send("workbench/onevent", "{\"type\":\"FileOpen\",\"filePath\":\"" + new File(dir, "b.vue") + "\",\"projectPath\":\"" + dir + "\"}");
		assertEquals("[add]", globals(dir.toURI(), new File(dir, "a.js"), "add").toString());
		// After that event, the vuex.3.x library is on for the project.
		assertTrue(send("project/libraries", "{\"projectPath\":\"" + dir + "\"}").contains("\"vuex.3.x\":true"));
		// This file lies in its own temporary folder and belongs to no opened project, and the
		// change below carries no projectPath.
		File external = new File(project("e.js", "function e1(){}"), "e.js");
		JsonObject change = new JsonObject();
		change.addProperty("contents", "function e1(){}\nfunction e2(){}");
		change.addProperty("scope", "source.js");
		change.addProperty("filePath", external.getPath());
		send("textDocument/didChange", change);
		// Such a file is indexed with its own URI as the root.
		assertEquals("[e1, e2]", globals(external.toURI(), external, "e2").toString());
		send("workbench/onevent", "{\"type\":\"FileClosed\",\"filePath\":\"" + external + "\"}");
		// Closing the file drops that index.
		assertFalse(IndexManager.instance().isExistsUri(external.toURI()));
	}

	/**
	 * A server in a child process indexes and saves on close; this one, started after it on the same
	 * data folder, reads the saved types back: those of a file deleted meanwhile are still there. The
	 * index jobs run one after another: indexing a second project shows the first one done.
	 */
	@Test
	public void theIndexIsSavedAndReadBack() throws Exception {
		File dir = project("a.js", "function add(x, y) { return x + y }", "c.js", "function gone(){}");
		// The child server is given this data folder through its -data argument.
		File data = new File(System.getProperty("user.appdata"));
		int hostPort = TestServer.freePort();
		// Answers the child server's own calls, such as the plugin path and the project nature, on
		// a free port.
		new standin.IdeHost(new File(TestServer.INSTALL_DIR, "plugins").getAbsolutePath()).listen(hostPort);
		// The child uses this JVM's class path. Its error stream is merged into standard output,
		// so its log lines below can be read from one stream.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), "com.prirovio.language.Main", "-hostPort", String.valueOf(hostPort), "-data",
				data.getPath(), "-installDir", TestServer.INSTALL_DIR.getAbsolutePath()).redirectErrorStream(true).start();
		java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()));
		int port = 0;
		// Reads log lines until one starts with the 19-character marker; the rest of that line is
		// the child's port. If output ends first, the port stays 0.
		for (String line; port == 0 && (line = out.readLine()) != null;) {
			port = line.startsWith("_STARTED_SUCESSED_:") ? Integer.parseInt(line.substring(19)) : 0;
		}
		standin.IdeHost.send(port, "workspace/openProjects", paths(dir));
		// Blocks until the child logs that it is indexing c.js.
		for (String line = ""; !line.startsWith("Indexing c.js"); line = out.readLine()) {
		}
		standin.IdeHost.send(port, "workspace/openProjects", paths(project("z.js", "")));
		for (String line = ""; !line.startsWith("Indexing z.js"); line = out.readLine()) {
		}
		try {
			standin.IdeHost.send(port, "server/close", "{}");
		} catch (Exception e) {
			// the process may end before it replies
		}
		// The child must exit within 20 seconds of the close request.
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
		// The saved index carries a version file whose text must match exactly.
		assertEquals("20170821", new String(Files.readAllBytes(new File(data, "indexdb/.version").toPath()), StandardCharsets.UTF_8));
		// The file is deleted after the child saved the index, so only the saved data can still
		// list gone.
		Files.delete(new File(dir, "c.js").toPath());
		// Opened in this server, the project is read from the index the child saved.
		send("workspace/openProjects", paths(dir));
		assertEquals("[gone]", globals(dir.toURI(), new File(dir, "c.js"), "gone").toString());
	}
}
