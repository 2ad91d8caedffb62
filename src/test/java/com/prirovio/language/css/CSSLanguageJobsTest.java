/*
 * Checks the CSS folding and outline services against one fixed style sheet, posting each request
 * through the shared test server, which is started once before the tests.
 */
package com.prirovio.language.css;

import static org.junit.Assert.assertEquals;

import com.prirovio.language.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

public class CSSLanguageJobsTest {

	private static final String SHEET = "a {\n  color: red;\n}\n@media screen {\n  b {\n    color: blue;\n  }\n}";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static String call(String service) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("scope", "source.css");
		body.addProperty("filePath", "/p/a.css");
		body.addProperty("contents", SHEET);
		return TestServer.execute(service, body.toString()).jsonBody;
	}

	@Test
	public void foldStructNestsRules() throws Exception {
		assertEquals("[{\"startline\":0,\"endline\":2},{\"startline\":3,\"endline\":7,\"children\":[{\"startline\":4,\"endline\":6}]}]",
				call("textDocument/foldStruct"));
	}

	@Test
	public void outlineListsRulesBySelector() throws Exception {
		// Offsets come from SHEET: the @media name runs from 20 to its last character at 32, and
		// endoffset is the closing brace, at 63 for the media block and 61 for the nested b rule.
		assertEquals("[{\"name\":\"a\",\"startoffset\":0,\"endoffset\":18,\"range_start\":0,\"range_end\":0},{\"name\":\"@media screen\","
				+ "\"startoffset\":20,\"endoffset\":63,\"range_start\":20,\"range_end\":32,\"children\":[{\"name\":\"b\",\"startoffset\":38,"
				+ "\"endoffset\":61,\"range_start\":38,\"range_end\":38}]}]", call("textDocument/outline"));
	}
}
