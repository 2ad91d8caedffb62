/*
 * Sends Emmet expansion requests to the test server, with the caret marked by a bar in the text,
 * and checks the replacement string and the span it replaces. The bar's index is taken as the
 * offset before the bar is removed, so the server sees the text without it.
 */
package com.prirovio.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prirovio.thrift.Response;

import org.junit.BeforeClass;
import org.junit.Test;

public class EmmetJobTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	private static Response emmet(String scope, String contents) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("scope", scope);
		body.addProperty("contents", contents);
		body.addProperty("offset", contents.indexOf('|'));
		// Removing bars from the whole JSON body also strips any other bar in the contents, so
		// test texts must hold only the caret mark.
		Response response = TestServer.execute("textDocument/emmet", body.toString().replace("|", ""));
		// Every request answers 200, and a text with nothing to expand shows up as a null body
		// rather than as an error status.
		assertEquals(200, response.status);
		return response;
	}

	private static JsonObject reply(String contents) throws Exception {
		return new Gson().fromJson(emmet("text.html.basic", contents).jsonBody, JsonObject.class);
	}

	@Test
	public void expandsTheAbbreviationBeforeTheCaret() throws Exception {
		JsonObject list = reply("<body>\nul>li.item*3|\n</body>");
		assertEquals("<ul>" + "<li class=\"item\"></li>".repeat(3) + "</ul>", list.get("replaceString").getAsString());
		// Offset 7 is just past "<body>" and its newline, and 12 is the length of ul>li.item*3.
		assertEquals(7, list.get("replaceOffset").getAsInt());
		assertEquals(12, list.get("replaceLength").getAsInt());
		assertEquals("<div id=\"main\" class=\"box\"><p>hi</p></div>", reply("div#main.box>p{hi}|").get("replaceString").getAsString());
	}

	@Test
	public void plainTextTagsSnippetNamesAndOtherScopesGiveNoBody() throws Exception {
		// Nothing is expanded for plain words, a caret inside an attribute value or after a
		// closing tag, punctuation, a name with a colon or the html:5 snippet, and a css scope
		// gives nothing either.
		for (String text : new String[] { "Hello world|", "<p class=\"a|\">", "</p>|", "a, b.|", "a:link|", "<body>html:5|" }) {
			assertNull(text, emmet("text.html.basic", text).jsonBody);
		}
		assertNull(emmet("source.css", "div|").jsonBody);
	}

	@Test
	public void aTagBeforeTheAbbreviationIsNotPartOfIt() throws Exception {
		// The abbreviation starts after the last tag, whether that tag is open, self-closed or an
		// empty pair, so the offset lands on li.
		for (String text : new String[] { "<ul>li>a|", "<br/>li>a|", "<i></i>li>a|" }) {
			JsonObject reply = reply(text);
			assertEquals(text, "<li><a></a></li>", reply.get("replaceString").getAsString());
			assertEquals(text, text.indexOf("li>a"), reply.get("replaceOffset").getAsInt());
		}
	}
}
