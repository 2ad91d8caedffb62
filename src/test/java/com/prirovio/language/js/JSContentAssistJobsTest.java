/*
 * Exercises JavaScript completion, proposal info, function parameter detail, help links,
 * go-to-definition and fetch address listing through the test server. Setup opens a temporary
 * project holding a.js with an add function, then polls until add is proposed from another file,
 * so later tests can rely on the index. The static helpers place the caret at a "|" marker, and
 * the overloads that take a folder serve tests that build their own projects. names orders
 * completions by priority, so several tests check ranking as well as membership.
 */
package com.prirovio.language.js;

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

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JSContentAssistJobsTest {

	private static File project;

	@BeforeClass
	public static void openProject() throws Exception {
		TestServer.start();
		// write returns the folder, so the temporary directory becomes the project in one step.
		project = write(Files.createTempDirectory("assist").toFile(), "a.js", "function add(x, y) { return x + y }");
		TestServer.execute("workspace/openProjects", "[\"" + project + "\"]");
		// Retries every 100 ms for up to 20 seconds; on timeout the loop simply ends and the
		// assertions decide.
		for (long end = System.currentTimeMillis() + 20000; !names(complete("b.js", "ad|", "ad")).contains("add")
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
	}

	/**
	 * Does not create missing folders, so callers run mkdirs before writing into a subfolder.
	 */
	static File write(File dir, String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/**
	 * Sends the request at the caret "|" of the text, as the IDE sends it for a file of the project.
	 */
	static JsonElement request(String service, String file, String text, String scope, JsonObject body) throws Exception {
		// Uses the project from setup; the overload below takes any folder.
		return request(project, service, file, text, scope, body);
	}

	static JsonElement request(File dir, String service, String file, String text, String scope, JsonObject body) throws Exception {
		// The marker's index is the caret offset in the contents sent once the marker is removed.
		body.addProperty("offset", text.indexOf('|'));
		body.addProperty("contents", text.replace("|", ""));
		body.addProperty("scope", scope);
		body.addProperty("filePath", new File(dir, file).getPath());
		body.addProperty("projectPath", dir.getPath());
		return JsonParser.parseString(TestServer.execute(service, body.toString()).jsonBody);
	}

	static JsonObject complete(String file, String text, String prefix) throws Exception {
		return complete(project, file, text, prefix);
	}

	static JsonObject complete(File dir, String file, String text, String prefix) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("prefix", prefix);
		// Takes the character before the caret; with the caret at the start, Math.max makes it
		// read index 0, the marker itself, instead of failing.
		body.addProperty("activeChar", (int) text.charAt(Math.max(0, text.indexOf('|') - 1)));
		// The scope follows the file extension: .vue files use the Vue HTML scope, and every other
		// file, .jql included, uses source.js.
		return request(dir, "textDocument/completion", file, text, file.endsWith(".vue") ? "source.vue.html" : "source.js", body)
				.getAsJsonObject();
	}

	/**
	 * @return the names of the completions, highest priority first
	 */
	static List<String> names(JsonObject reply) {
		List<JsonObject> completions = new ArrayList<JsonObject>();
		reply.getAsJsonArray("completions").forEach(c -> completions.add(c.getAsJsonObject()));
		// Highest priority first; List.sort is stable, so equal priorities keep the server's
		// order.
		completions.sort((a, b) -> b.get("priority").getAsInt() - a.get("priority").getAsInt());
		List<String> names = new ArrayList<String>();
		completions.forEach(c -> names.add(c.get("displayName").getAsString()));
		return names;
	}

	/**
	 * Returns the id of the first completion with that display name, or -1 when none matches,
	 * which the id > 0 checks reject.
	 */
	static double id(JsonObject reply, String name) {
		for (JsonElement c : reply.getAsJsonArray("completions")) {
			if (name.equals(c.getAsJsonObject().get("displayName").getAsString())) {
				return c.getAsJsonObject().get("id").getAsDouble();
			}
		}
		return -1;
	}

	@Test
	public void completionProposesMembersGlobalsAndProjectNames() throws Exception {
		JsonObject reply = complete("s.js", "var s = \"a\"; s.|", "");
		assertTrue(names(reply).containsAll(List.of("charAt", "length")) && id(reply, "charAt") > 0);
		assertEquals("source.js", reply.get("locationType").getAsString());
		assertEquals("Web", reply.get("updatedPrefix").getAsString() + reply.get("fullCompletions").getAsString());
		assertTrue(names(complete("s.js", "Math.|", "")).containsAll(List.of("abs", "PI")));
		assertTrue(names(complete("s.js", "\"a b\".split(\" \")[0].|", "")).contains("charAt"));
		assertTrue(names(complete("s.js", "new Vue({ data: { k: 1 }, methods: { m() { this.| } } })", "")).containsAll(List.of("k", "m")));
		List<String> con = names(complete("s.js", "var x;\ncon|", "con"));
		// Ranking check: console outranks Console, which outranks the keyword function.
		assertTrue(con.indexOf("console") < con.indexOf("Console") && con.indexOf("Console") < con.indexOf("function"));
		assertTrue(names(complete("b.js", "ad|", "ad")).contains("add"));
		// add is still proposed after it is imported by name from the other file.
		assertTrue(names(complete("b.js", "import {add} from './a';\nadd|", "add")).contains("add"));
		String vue = "<script>\nexport default { data() { return { n: 1 } }, methods: { go() { this.| } } }\n</script>";
		assertTrue(names(complete("c.vue", vue, "")).containsAll(List.of("n", "go")));
	}

	@Test
	public void completionInAJqlFileAndAfterAnEqualsSign() throws Exception {
		// In a .jql file the server works out the prefix ab from the text even though an empty
		// prefix is sent.
		assertEquals("ab", complete("q.jql", "var abcd = 1; ab|", "").get("updatedPrefix").getAsString());
		assertTrue(names(complete("s.js", "var count = 1;\nvar m = |", "")).contains("console"));
	}

	@Test
	public void fieldsOfACollectionWhoseForeignKeyRefersToItselfAreProposed() throws Exception {
		new File(project, "uniCloud-aliyun/database").mkdirs();
		// The foreignKey of parent_id points back at tree itself; both fields are still expected.
		write(project, "uniCloud-aliyun/database/tree.schema.json", "{\"properties\": {\"name\": {}, \"parent_id\": {\"foreignKey\": \"tree._id\"}}}");
		// The script declares that field takes a DBFieldString and that collection returns a Coll,
		// so an object literal passed to field is completed with the fields of the schema named in
		// collection.
		String js = "function Coll() {}\n/** @param {DBFieldString} f */\nColl.prototype.field = function (f) {};\n"
				+ "/** @return {Coll} */\nfunction collection(name) { return new Coll(); }\ncollection(\"tree\").field({|})";
		assertTrue(names(complete("d.js", js, "")).containsAll(List.of("name", "parent_id")));
		for (long end = System.currentTimeMillis() + 10000; LanguageServer.getNodeConnection() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(100);
		}
		// Skips the component part when the node helper is still not connected after 10 seconds.
		Assume.assumeTrue("the node helper is not running", LanguageServer.getNodeConnection() != null);
		String db = "<template><unicloud-db collection=\"tree\" field=\"|\"></unicloud-db></template>";
		assertTrue(names(complete("p.vue", db, "")).containsAll(List.of("name", "parent_id")));
	}

	/**
	 * A client database query gives the fields of the collection's schema with their descriptions,
	 * also when a field refers to its own collection.
	 */
	@Test
	public void clientDbGetGivesTheFieldsOfASelfReferringSchema() throws Exception {
		// The sdocml file gives Window a db property of type Db, whose collection returns a
		// CollectionReference whose get returns a Promise; the members after get() are expected to
		// be the schema's fields.
		File dir = write(Files.createTempDirectory("clientdb").toFile(), "db.sdocml",
				"<javascript><class type=\"Db\"><method name=\"collection\" returns=\"CollectionReference\"/></class>"
				+ "<class type=\"CollectionReference\"><method name=\"get\" returns=\"Promise\"/></class>"
				+ "<class type=\"Window\"><property name=\"db\" type=\"Db\"/></class></javascript>");
		new File(dir, "uniCloud-aliyun/database").mkdirs();
		write(dir, "uniCloud-aliyun/database/users.schema.json",
				"{\"properties\":{\"name\":{\"description\":\"名字\"},\"parent_id\":{\"foreignKey\":\"users._id\"}}}");
		TestServer.execute("workspace/openProjects", "[\"" + dir + "\"]");
		String text = "db.collection('users').get().|";
		JsonObject reply = complete(dir, "s.js", text, "");
		// The update clause asks again after each pause, so reply always holds the latest answer.
		for (long end = System.currentTimeMillis() + 20000; !names(reply).contains("parent_id") && System.currentTimeMillis() < end;
				reply = complete(dir, "s.js", text, "")) {
			Thread.sleep(100);
		}
		// The schema description of name comes back as the detail of its proposal.
		assertTrue(reply.toString(), names(reply).containsAll(List.of("name", "parent_id")) && reply.toString().contains("\"detail\":\"名字\""));
	}

	@Test
	public void easycomRulesWithAnchorsNameTheirComponents() throws Exception {
		File app = Files.createTempDirectory("easycom").toFile();
		// A custom rule maps tags matching the anchored pattern to component files; the
		// component's own name property differs, and only the tag name my-btn is expected.
		write(app, "pages.json", "{\"easycom\": {\"custom\": {\"^my-(.*)$\": \"@/components/my-$1/my-$1.vue\"}}}");
		new File(app, "components/my-btn").mkdirs();
		write(app, "components/my-btn/my-btn.vue", "<script>\nexport default { name: \"my-button\" }\n</script>");
		TestServer.execute("workspace/openProjects", "[\"" + app + "\"]");
		JsonObject reply = complete(app, "p.vue", "<template><my|", "my");
		for (long end = System.currentTimeMillis() + 20000; !names(reply).contains("my-btn") && System.currentTimeMillis() < end;
				reply = complete(app, "p.vue", "<template><my|", "my")) {
			Thread.sleep(100);
		}
		assertEquals(List.of("my-btn"), names(reply));
	}

	@Test
	public void proposalInfoDescribesTheCompletion() throws Exception {
		double charAt = id(complete("s.js", "var s = \"a\"; s.|", ""), "charAt");
		String content = TestServer.execute("textDocument/getProposalInfo", "{\"id\":" + charAt + "}").jsonBody;
		assertTrue(content, content.contains("charAt") && content.contains("String/charAt") && content.contains("The character at an index."));
		// An id that no completion gave returns an empty object.
		assertEquals("{}", TestServer.execute("textDocument/getProposalInfo", "{\"id\":3.5}").jsonBody);
	}

	@Test
	public void funcDetailGivesTheParametersOfTheCalledFunction() throws Exception {
		JsonObject detail = request("textDocument/jsfuncdetail", "s.js", "var s = \"a\"; s.charAt(|", "source.js", new JsonObject())
				.getAsJsonObject().getAsJsonArray("funcdetail").get(0).getAsJsonObject();
		assertEquals("[\"index~~~[Number]~~~The index of the character.\"]", detail.get("parametersInfo").toString());
		// initOffset 20 is the offset of t, the last character of charAt, in the text before the
		// caret.
		assertEquals("[String] 20", detail.get("returnTypes").getAsString() + " " + detail.get("initOffset"));
		JsonArray jql = request("textDocument/jsfuncdetail", "q.jql", "var s = \"a\"; s.charAt(|", "source.js", new JsonObject())
				.getAsJsonObject().getAsJsonArray("funcdetail");
		// The same text in a .jql file gives offset 49, and a comment line after the call leaves
		// the detail unchanged.
		assertEquals(49, jql.get(0).getAsJsonObject().get("initOffset").getAsInt());
		assertEquals(jql, request("textDocument/jsfuncdetail", "q.jql", "var s = \"a\"; s.charAt(|\n// a comment that follows the call on the next line",
				"source.js", new JsonObject()).getAsJsonObject().getAsJsonArray("funcdetail"));
		// Empty contents at offset 0 still answer with status 200.
		assertEquals(200, TestServer.execute("textDocument/jsfuncdetail", "{\"contents\":\"\",\"offset\":0,\"scope\":\"source.js\","
				+ "\"filePath\":\"" + new File(project, "e.js") + "\",\"projectPath\":\"" + project + "\"}").status);
	}

	@Test
	public void funcDetailAfterACommaInAnUnclosedCallIsThatOfTheCall() throws Exception {
		for (String text : List.of("add(1, |", "add(1,\n|", "Math.max(1, |", "\"a\".indexOf(\"a\", |", "function loc(p) {}\nloc(1, |",
				"var r = add(1, |\nvar z = 0;")) {
			// Cuts the text just after the last opening parenthesis and puts the caret there; for
			// example, add(1, | becomes add(|, and the last sample also loses its second line.
			// Each detail is then compared with the one at the call's start.
			String opened = text.substring(0, text.lastIndexOf('(') + 1) + "|";
			String detail = request("textDocument/jsfuncdetail", "b.js", text, "source.js", new JsonObject()).toString();
			assertTrue(text + detail, detail.contains("methodName"));
			assertEquals(text, request("textDocument/jsfuncdetail", "b.js", opened, "source.js", new JsonObject()).toString(), detail);
		}
	}

	@Test
	public void cachedProposalsHaveIdsAndYieldToTheMembersOfTheType() throws Exception {
		// Adds the nodejs.10.x library to the project so that process gets its members.
		TestServer.execute("project/addlibraries", "{\"projectPath\":\"" + project + "\",\"libraries\":[\"nodejs.10.x\"]}");
		JsonObject reply = complete("p.js", "process.|", "");
		for (long end = System.currentTimeMillis() + 20000; !names(reply).containsAll(List.of("cwd", "__dirname"))
				&& System.currentTimeMillis() < end; reply = complete("p.js", "process.|", "")) {
			Thread.sleep(100);
		}
		// cwd ranks before __dirname, and __dirname carries a positive id; the id of cwd is then
		// used for getProposalInfo.
		assertTrue(names(reply).toString(), names(reply).indexOf("cwd") < names(reply).indexOf("__dirname") && id(reply, "__dirname") > 0);
		String content = TestServer.execute("textDocument/getProposalInfo", "{\"id\":" + id(reply, "cwd") + "}").jsonBody;
		assertTrue(content, content.contains("The current working folder."));
	}

	@Test
	public void openHelpGivesTheHelpLinkOfTheMember() throws Exception {
		assertEquals("{\"url\":\"https://developer.mozilla.org/docs/Web/JavaScript/Reference/Global_Objects/String/charAt\"}",
				request("textDocument/openHelp", "s.js", "var s = \"a\"; s.cha|rAt(0)", "source.js", new JsonObject()).toString());
		// For indexOf the reply is an empty object, with no url.
		assertEquals("{}", request("textDocument/openHelp", "s.js", "var s = \"a\"; s.ind|exOf(0)", "source.js", new JsonObject()).toString());
	}

	@Test
	public void gotoDefinitionFindsDeclarationsHereAndInOtherFiles() throws Exception {
		JsonArray add = request("textDocument/gotoDefinition", "b.js", "a|dd(1, 2)", "source.js", new JsonObject()).getAsJsonArray();
		// The call add spans 0 to 3 in b.js, and its target is the name add at 9 to 11 in a.js,
		// after function and a space.
		assertEquals("[{\"filePath\":\"" + new File(project, "a.js") + "\",\"searchText\":\"add\",\"startOffset\":0,\"endOffset\":3,"
				+ "\"targetStartOffset\":9,\"targetEndOffset\":11}]", add.toString());
		JsonObject local = request("textDocument/gotoDefinition", "b.js", "var n = 1;\nfunction f() { return |n }", "source.js",
				new JsonObject()).getAsJsonArray().get(0).getAsJsonObject();
		// The local n sits at offset 4 in var n, so both target offsets are 4.
		assertEquals("4 4", local.get("targetStartOffset") + " " + local.get("targetEndOffset"));
		assertEquals("[]", request("textDocument/gotoDefinition", "b.js", "nothi|ng()", "source.js", new JsonObject()).toString());
	}

	@Test
	public void fetchUrlsListsTheAddressesOfEachScript() throws Exception {
		File app = Files.createTempDirectory("quickapp").toFile();
		write(app, "a.ux", "<script>\nexport default { onInit() { fetch.fetch({ url: 'https://h/a', method: 'POST' }) } }\n</script>");
		write(app, "b.js", "fetch.fetch({url: \"https://h/b\"}); other.fetch({url: 'x'})");
		// Only fetch.fetch calls are listed, keyed by file path relative to the project; a call
		// without a method gets GET, and other.fetch is left out.
		assertEquals("{\"a.ux\":[{\"url\":\"https://h/a\",\"method\":\"POST\"}],\"b.js\":[{\"url\":\"https://h/b\",\"method\":\"GET\"}]}",
				TestServer.execute("fastapp/fetchurls", "{\"projectPath\":\"" + app + "\"}").jsonBody);
	}
}
