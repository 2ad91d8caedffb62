/*
 * Sends completion requests for a JavaScript buffer to the test server and reduces each proposal
 * to its priority, replacement text and replacement offset. Results are keyed by display name in a
 * sorted map, so the whole result can be compared as one string.
 */
package com.prirovio.language;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class CompletionRulesTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * @return each completion at the end of the text as name=priority replaceString@replaceOffset
	 */
	private static Map<String, String> complete(String text, String prefix) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("contents", text);
		body.addProperty("offset", text.length());
		body.addProperty("prefix", prefix);
		body.addProperty("scope", "source.js");
		body.addProperty("filePath", "/p/r.js");
		Map<String, String> result = new TreeMap<String, String>();
		for (JsonElement c : JsonParser.parseString(TestServer.execute("textDocument/completion", body.toString()).jsonBody)
				.getAsJsonObject().getAsJsonArray("completions")) {
			JsonObject o = c.getAsJsonObject();
			result.put(o.get("displayName").getAsString(), o.get("priority") + " " + o.get("replaceString").getAsString() + "@"
					+ o.get("replaceOffset"));
		}
		return result;
	}

	@Test
	public void prefixMatchesScoreByHowCloseTheyAreAndDashedNamesGoInBrackets() throws Exception {
		// Scores fall from ab at 19998 through AB, abc, ABC, xab and XAB to aXb at 18995. So an
		// exact match outranks a case change, which outranks a longer name, then an inner match,
		// then a scattered one. zz does not match and is absent.
		assertEquals("{AB=19989 AB@-1, ABC=19629 ABC@-1, XAB=19375 XAB@-1, aXb=18995 aXb@-1, ab=19998 ab@-1, abc=19679 abc@-1, "
				+ "xab=19377 xab@-1}", complete("function f() { var ab, AB, abc, ABC, xab, XAB, aXb, zz;\nab", "ab").toString());
		// The first line is 19 characters and the newline is index 19, so o sits at 20 and the dot
		// at 21. The bracket form therefore replaces from the dot.
		assertEquals("[\"a-b\"]@21", complete("var o = {'a-b': 1};\no.", "").get("a-b").split(" ")[1]);
	}
}
