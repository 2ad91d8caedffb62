/*
 * Drives HTML and Vue completion, proposal info, go-to-definition and file references through the
 * test server, against a temporary project that the class setup fills with a script, an easycom
 * config, a component and a database schema. Every request places the caret where a "|" sits in
 * the sample text. The setup polls until the component and the built-in script globals are
 * proposed, because indexing finishes some time after the files are written. Tests that create
 * their own projects open them and poll the same way before asserting.
 */
package com.prirovio.language.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirovio.language.LanguageServer;
import com.prirovio.language.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class HTMLContentAssistJobsTest {

	/**
	 * Closes the template and view that the test texts open, so a script block with data n and
	 * items and a method go follows the caret; the definition test counts its offsets through
	 * these characters.
	 */
	private static final String SCRIPT = "</view></template>\n<script>\nexport default { data() { return { n: 1, items: [{ name: 'a' }] } },"
			+ " methods: { go() {} } }\n</script>";
	private static File project;

	@BeforeClass
	public static void openProject() throws Exception {
		TestServer.start();
		project = Files.createTempDirectory("html").toFile();
		write(project, "a.js", "function add(x, y) { return x + y }");
		write(project, "pages.json", "{\"easycom\": {\"autoscan\": true}}");
		write(project, "components/my-comp/my-comp.vue", "<script>\nexport default { props: { size: String } }\n</script>");
		write(project, "uniCloud-aliyun/database/book.schema.json", "{\"properties\": {\"title\": {\"description\": \"The title\"}}}");
		// Retries every 100 ms for up to 20 seconds until both my-comp and the Math members are
		// proposed; on timeout the loop just ends, so a slow index shows up as failed assertions
		// later.
		for (long end = System.currentTimeMillis() + 20000; !(names(complete("p.vue", "<template><my|", "my")).contains("my-comp")
				&& names(complete("a.html", "<script>Math.|</script>", "")).contains("abs")) && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
	}

	private static void write(File dir, String name, String text) throws Exception {
		File file = new File(dir, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Sends the request at the caret "|" of the text, as the IDE sends it for a file of the uni-app
	 * project.
	 */
	private static JsonElement request(String service, String file, String text, String prefix) throws Exception {
		JsonObject body = new JsonObject();
		// The index of the marker equals the caret position in the contents once the marker is
		// removed.
		body.addProperty("offset", text.indexOf('|'));
		body.addProperty("contents", text.replace("|", ""));
		body.addProperty("scope", file.endsWith(".vue") ? "source.vue.html" : "text.html.basic");
		body.addProperty("filePath", new File(project, file).getPath());
		body.addProperty("projectPath", project.getPath());
		body.addProperty("nature", "UniApp_Vue");
		body.addProperty("prefix", prefix);
		// The character just before the caret becomes activeChar; a text that starts with the
		// caret would make charAt fail on index -1.
		body.addProperty("activeChar", (int) text.charAt(text.indexOf('|') - 1));
		return JsonParser.parseString(TestServer.execute(service, body.toString()).jsonBody);
	}

	private static JsonObject complete(String file, String text, String prefix) throws Exception {
		return request("textDocument/completion", file, text, prefix).getAsJsonObject();
	}

	private static List<String> names(JsonObject reply) {
		List<String> names = new ArrayList<String>();
		reply.getAsJsonArray("completions").forEach(c -> names.add(c.getAsJsonObject().get("displayName").getAsString()));
		// Sorting by name lets tests compare whole lists whatever order the server returns.
		names.sort(null);
		return names;
	}

	@Test
	public void completionInHTMLProposesTagsValuesScriptsAndStyles() throws Exception {
		assertTrue(names(complete("a.html", "<body><d|", "d")).contains("div"));
		JsonObject attribute = complete("a.html", "<div cl|", "cl");
		// The reply echoes the typed prefix, and both attributes containing cl are proposed, not
		// only the one that starts with it.
		assertEquals("cl [class, onclick]", attribute.get("updatedPrefix").getAsString() + " " + names(attribute));
		assertEquals(List.of("checkbox", "password", "radio", "text"), names(complete("a.html", "<input type=\"|", "")));
		assertTrue(names(complete("a.html", "<script>var s = \"a\"; s.|</script>", "")).contains("charAt"));
		assertTrue(names(complete("a.html", "<style>p { col| }</style>", "col")).contains("color"));
		assertTrue(names(complete("a.html", "<p style=\"col|\"></p>", "col")).contains("color"));
	}

	@Test
	public void tagLocationsDecideWhatIsProposed() throws Exception {
		assertTrue(names(complete("a.html", "<p>a <|", "")).contains("p"));
		assertTrue(names(complete("a.html", "<input type=\"a\" |>", "")).containsAll(List.of("type", "onchange", "onclick", "id")));
		// With no space after the quoted value nothing is proposed; the line above differs only by
		// that space.
		assertEquals(List.of(), names(complete("a.html", "<input type=\"a\"|>", "")));
		assertEquals(List.of(), names(complete("a.html", "</d|", "d")));
		assertEquals(List.of(), names(complete("a.html", "<p>|</p>", "")));
	}

	@Test
	public void completionInVueTemplatesProposesEventsMembersAndComponents() throws Exception {
		assertEquals(List.of("@click", "@tap"), names(complete("p.vue", "<template><view @|", "@")));
		assertTrue(names(complete("p.vue", "<template><view>{{ | }}" + SCRIPT, "")).containsAll(List.of("go", "items", "n")));
		// The loop variable item takes the element type of items, so only its name field is
		// proposed.
		assertEquals(List.of("name"), names(complete("p.vue", "<template><view v-for=\"item in items\">{{ item.| }}" + SCRIPT, "")));
		assertEquals(List.of("go"), names(complete("p.vue", "<template><view @tap=\"g|\">" + SCRIPT, "g")));
		assertTrue(names(complete("p.vue", "<template><my-comp s|", "s")).contains("size"));
	}

	@Test
	public void unicloudDbFieldsComeFromTheSchemaThroughTheNodeHelper() throws Exception {
		// Skips rather than fails when the node helper's parser module is not installed.
		Assume.assumeTrue("npm acorn is missing: run npm install in stubs/install/plugins/ls/node-ls",
				new File(TestServer.INSTALL_DIR, "plugins/ls/node-ls/node_modules/acorn").isDirectory());
		// The node helper connects some time after start, so this waits up to 10 seconds for it.
		for (long end = System.currentTimeMillis() + 10000; LanguageServer.getNodeConnection() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		String db = "<template><unicloud-db collection=\"book\" field=\"|\"></unicloud-db></template>";
		assertTrue(names(complete("p.vue", db, "")).containsAll(List.of("title", "concat()")));
		// The field value title spans 48 to 53 in the page (10 for the template tag, 12 for the
		// component tag name, 12 for collection=, 6 for the quoted name, 7 for field= and 1 for
		// the quote), and the target starts at the quoted title key at 16 in the schema file.
		assertEquals("[{\"filePath\":\"" + new File(project, "uniCloud-aliyun/database/book.schema.json") + "\",\"startOffset\":48,"
				+ "\"endOffset\":53,\"targetStartOffset\":16,\"targetEndOffset\":22}]",
				request("textDocument/gotoDefinition", "p.vue", db.replace("|", "ti|tle"), "").toString());
	}

	@Test
	public void proposalInfoDescribesTheElement() throws Exception {
		JsonObject div = complete("a.html", "<di|", "di").getAsJsonArray("completions").get(0).getAsJsonObject();
		// Proposal info is looked up by the id the completion reply gave the div proposal.
		String content = TestServer.execute("textDocument/getProposalInfo", "{\"id\":" + div.get("id") + "}").jsonBody;
		assertTrue(content, content.contains("div: - HTMLDivElement") && content.contains("A generic block container."));
	}

	@Test
	public void gotoDefinitionFindsComponentsMethodsAndFiles() throws Exception {
		JsonObject component = request("textDocument/gotoDefinition", "p.vue", "<template><my-c|omp></my-comp></template>", "")
				.getAsJsonArray().get(0).getAsJsonObject();
		assertEquals(new File(project, "components/my-comp/my-comp.vue").getPath(), component.get("filePath").getAsString());
		JsonObject method = request("textDocument/gotoDefinition", "p.vue", "<template><view @click=\"g|o\">" + SCRIPT, "")
				.getAsJsonArray().get(0).getAsJsonObject();
		// go spans 24 to 26 in the page, and its target starts at 136: 28 characters of page text
		// before SCRIPT, 28 more through the script tag line, and 80 into the export line.
		assertEquals("24 26 136 137", method.get("startOffset") + " " + method.get("endOffset") + " " + method.get("targetStartOffset") + " "
				+ method.get("targetEndOffset"));
		assertEquals(new File(project, "a.js").getPath(), request("textDocument/gotoDefinition", "a.html",
				"<script src=\"./a|.js\"></script>", "").getAsJsonArray().get(0).getAsJsonObject().get("filePath").getAsString());
		// A word in element text has no definition, so the reply is an empty array.
		assertEquals("[]", request("textDocument/gotoDefinition", "a.html", "<div>no|thing</div>", "").toString());
	}

	@Test
	public void aProjectOpenedWithoutNatureTakesTheNatureTheIDEGivesIt() throws Exception {
		// This project is opened without a nature, and the completion body below also leaves
		// nature out, yet easycom components are expected once the project is indexed.
		File app = Files.createTempDirectory("uniapp").toFile();
		write(app, "pages.json", "{\"easycom\": {\"autoscan\": true}}");
		write(app, "components/my-comp/my-comp.vue", "<script>\nexport default {}\n</script>");
		TestServer.execute("workspace/openProjects", "[\"" + app + "\"]");
		JsonObject body = new JsonObject();
		body.addProperty("offset", 13);
		body.addProperty("contents", "<template><my");
		body.addProperty("scope", "source.vue.html");
		body.addProperty("filePath", new File(app, "pages/index.vue").getPath());
		body.addProperty("projectPath", app.getPath());
		body.addProperty("prefix", "my");
		body.addProperty("activeChar", (int) 'y');
		for (long end = System.currentTimeMillis() + 20000; !names(JsonParser.parseString(TestServer.execute("textDocument/completion",
				body.toString()).jsonBody).getAsJsonObject()).contains("my-comp") && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		assertEquals(List.of("my-comp"), names(JsonParser.parseString(TestServer.execute("textDocument/completion", body.toString()).jsonBody)
				.getAsJsonObject()));
	}

	@Test
	public void referencesAddThePagesThatImportAChangedPageOnceIndexed() throws Exception {
		File app = Files.createTempDirectory("quickapp").toFile();
		write(app, "index.ux", "<import name=\"a\" src=\"./common/a\"></import>\n<template><a></a></template>");
		write(app, "common/a.ux", "<import name=\"b\" src=\"./b\"></import>\n<template><b></b></template>");
		write(app, "common/b.ux", "<template><text>b</text></template>");
		String changed = "{\"projectPath\":\"" + app + "\",\"projectNatureId\":\"QuickApp\",\"files\":[\"" + new File(app, "common/b.ux") + "\"]}";
		// Before the project is opened and indexed, only the changed file itself is listed, as a
		// path relative to the project root.
		assertEquals("[\"/common/b.ux\"]", TestServer.execute("file/getReferences", changed).jsonBody);
		TestServer.execute("workspace/openProjects", "[\"" + app + "\"]");
		for (long end = System.currentTimeMillis() + 20000; !TestServer.execute("file/getReferences", changed).jsonBody.contains("index.ux")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		// After indexing, the list follows imports upward: b.ux is imported by common/a.ux, which
		// index.ux imports.
		assertEquals("[\"/common/b.ux\",\"/common/a.ux\",\"/index.ux\"]", TestServer.execute("file/getReferences", changed).jsonBody);
		// A page that nothing imports lists only itself.
		assertEquals("[\"/index.ux\"]", TestServer.execute("file/getReferences", changed.replace("common/b.ux", "index.ux")).jsonBody);
	}
}
