/*
 * Drives CSS, Less, SCSS and Stylus completion, proposal info and go-to-definition through the
 * shared TestServer. complete builds a completion request with the cursor at the end of contents
 * and can turn on px-to-rem and px-to-upx conversion; names reduces the reply to the displayNames
 * in their order. define asks gotoDefinition for a b.css inside a temp project at a given offset.
 */
package com.prirovio.language.css;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.language.TestServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class CSSContentAssistTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * The optional varargs are the rem proportion followed by the upx proportion; the decimal
	 * length is fixed at 2 and the file path at /p/a.css.
	 */
	private static JsonObject complete(String scope, String contents, String... px2remAndUpxProportions) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("scope", scope);
		body.addProperty("filePath", "/p/a.css");
		body.addProperty("contents", contents);
		body.addProperty("offset", contents.length());
		body.addProperty("prefix", "");
		if (px2remAndUpxProportions.length > 0) {
			body.addProperty("px2remEnabel", true);
			body.addProperty("px2remProportion", px2remAndUpxProportions[0]);
			body.addProperty("px2remDecimalLength", 2);
			body.addProperty("px2upxEnabel", true);
			body.addProperty("px2upxProportion", px2remAndUpxProportions[1]);
		}
		return JsonParser.parseString(TestServer.execute("textDocument/completion", body.toString()).jsonBody)
				.getAsJsonObject();
	}

	private static List<String> names(String scope, String contents, String... proportions) throws Exception {
		List<String> names = new ArrayList<String>();
		for (JsonElement completion : complete(scope, contents, proportions).getAsJsonArray("completions")) {
			names.add(completion.getAsJsonObject().get("displayName").getAsString());
		}
		return names;
	}

	@Test
	public void cssProposesPropertiesValuesAndSelectorsByLocation() throws Exception {
		JsonObject reply = complete("source.css", "a { col");
		assertEquals("col", reply.get("updatedPrefix").getAsString());
		// In "a { col" the typed word starts at offset 4 and is 3 long, so the proposal replaces
		// those 3 characters with "color: ".
		assertTrue(reply.toString().contains("\"displayName\":\"color\",\"replaceString\":\"color: \",\"replaceOffset\":4,\"replaceLength\":3"));
		assertTrue(names("source.css", "a { display: ").containsAll(List.of("block", "flex", "none")));
		assertTrue(names("source.css", "a { border: ").containsAll(List.of("solid", "thin", "rgb(red, green, blue)")));
		assertTrue(names("source.css", "a {}\ndi").contains("div"));
		// A closed rule before the cursor leaves the top-level selector proposals unchanged.
		assertEquals(new HashSet<String>(names("source.css", "a {}\ndi")), new HashSet<String>(names("source.css", "di")));
		assertTrue(names("source.css", "@media screen { di").contains("div"));
		// After a colon in a selector only pseudo-classes matching "ho" are offered, and hover is
		// the only one.
		assertEquals(List.of("hover"), names("source.css", "a {}\na:ho"));
		// Inside "col: x" the cursor is in value position, so property names are not proposed.
		assertFalse(names("source.css", "a { color: red; } b { col: x").contains("color"));
	}

	@Test
	public void dialectsProposeInNestedRulesWithVariables() throws Exception {
		assertTrue(names("source.css.less", "@main: red;\na { b { col").contains("color"));
		assertTrue(names("source.css.less", "@main: red;\na { color: @ma").contains("@main"));
		assertTrue(names("source.css.scss", "$main: red;\na { b { color: $ma").contains("$main"));
		assertTrue(names("source.stylus", "a\n  col").contains("color"));
		assertTrue(names("source.stylus", "a\n  display ").contains("flex"));
	}

	@Test
	public void pixelValuesConvertByProportionAndDecimalLength() throws Exception {
		// 10px divided by 3 gives 3.33rem at 2 decimals, and divided by 0.5 gives 20upx;
		// proportions that are not numbers leave only the original 10px.
		assertTrue(names("source.css", "a { width: 10px", "3", "0.5").containsAll(List.of("10px", "3.33rem", "20upx")));
		assertEquals(List.of("10px"), names("source.css", "a { width: 10px", "x", "y"));
		// In Stylus 32px gives 32/16 = 2rem and 32/2 = 16upx.
		assertTrue(names("source.stylus", "a\n  width 32px", "16", "2").containsAll(List.of("2rem", "16upx")));
	}

	@Test
	public void proposalInfoDescribesTheProperty() throws Exception {
		String id = null;
		for (JsonElement completion : complete("source.css", "a { col").getAsJsonArray("completions")) {
			JsonObject c = completion.getAsJsonObject();
			// The id is kept as raw JSON through toString, so it is sent back in exactly the form
			// the completion gave it.
			id = "color".equals(c.get("displayName").getAsString()) ? c.get("id").toString() : id;
		}
		String info = TestServer.execute("textDocument/getProposalInfo", "{\"id\":" + id + "}").jsonBody;
		assertTrue(info, info.contains("color:CSS1 - Color") && info.contains("The color of the text."));
	}

	@Test
	public void definitionsFollowPathsAndSelectors() throws Exception {
		File project = Files.createTempDirectory("css-project").toFile();
		FileUtils.write(new File(project, "a.css"), ".title { color: red; }", StandardCharsets.UTF_8);
		// An empty img.png is enough for the url() path to resolve to an existing file.
		FileUtils.write(new File(project, "img.png"), "", StandardCharsets.UTF_8);
		String sheet = "@import \"a.css\";\n.box { background: url(img.png); }\n.title {}";
		// Backslashes are doubled so the expected text matches the JSON-escaped path on Windows.
		String a = new File(project, "a.css").getAbsolutePath().replace("\\", "\\\\");
		// "a.css" starts at offset 9 after `@import "`; a whole-file target has -1 for both target
		// offsets.
		assertEquals("[{\"filePath\":\"" + a + "\",\"startOffset\":9,\"endOffset\":14,\"targetStartOffset\":-1,\"targetEndOffset\":-1}]",
				define(project, sheet, sheet.indexOf("a.css")));
		// The first line is 17 characters, so img.png inside url() spans offsets 40 to 47.
		assertTrue(define(project, sheet, sheet.indexOf("img")).contains("img.png\",\"startOffset\":40,\"endOffset\":47"));
		// The .title rule begins at 52, so its name spans 53 to 58 and resolves to ".title" at 0
		// to 6 in a.css; .box has no other definition, so its reply is empty.
		assertEquals("[{\"filePath\":\"" + a + "\",\"startOffset\":53,\"endOffset\":58,\"targetStartOffset\":0,\"targetEndOffset\":6}]",
				define(project, sheet, sheet.indexOf("title")));
		assertEquals("[]", define(project, sheet, sheet.indexOf("box")));
	}

	private static String define(File project, String contents, int offset) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("scope", "source.css");
		body.addProperty("filePath", new File(project, "b.css").getPath());
		body.addProperty("projectPath", project.getPath());
		body.addProperty("contents", contents);
		body.addProperty("offset", offset);
		return TestServer.execute("textDocument/gotoDefinition", body.toString()).jsonBody;
	}
}
