/*
 * Exercises textDocument/didComment, whose reply is a replacement: an offset, a length and the
 * text to put there. assertToggles applies the reply, toggles again with the selection covering
 * the inserted text, and expects the original source back. Each case therefore checks both adding
 * and removing a comment, for JavaScript, CSS, HTML and script code inside HTML.
 */
package io.dcloud.editor.common.internal.commands;

import static org.junit.Assert.assertEquals;

import com.prirovio.language.CommentResult;
import com.prirovio.language.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class CommentActionKeyCommandHandlerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Toggles the comment of the selection, checks the commented lines, toggles them back and
	 * checks the text is as before.
	 */
	private static void assertToggles(String scope, String contents, int start, int end, String commented) throws Exception {
		CommentResult result = toggle(scope, contents, start, end);
		assertEquals(commented, result.replaceString);
		// Splices the reply into the source: the text before replaceOffset, the new string, then
		// the text after the replaced length.
		String edited = contents.substring(0, result.replaceOffset) + result.replaceString
				+ contents.substring(result.replaceOffset + result.replaceLength);
		result = toggle(scope, edited, result.replaceOffset, result.replaceOffset + commented.length());
		assertEquals(contents, edited.substring(0, result.replaceOffset) + result.replaceString
				+ edited.substring(result.replaceOffset + result.replaceLength));
	}

	private static CommentResult toggle(String scope, String contents, int start, int end) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("scope", scope);
		body.addProperty("filePath", "/p/a");
		body.addProperty("contents", contents);
		body.addProperty("selectionStart", start);
		body.addProperty("selectionEnd", end);
		return new Gson().fromJson(TestServer.execute("textDocument/didComment", body.toString()).jsonBody, CommentResult.class);
	}

	@Test
	public void togglesTheCommentOfEachLanguage() throws Exception {
		// Selection 0 to 6 ends inside the second line, so both lines get // at column 0, ahead of
		// the indent.
		assertToggles("source.js", "a();\n  b();\nc();", 0, 6, "//a();\n//  b();");
		// Offset 5 lies in the second line; the whole line, indent included, goes inside one block
		// comment.
		assertToggles("source.css", "a {\n  color: red;\n}", 5, 6, "/*  color: red;*/");
		assertToggles("text.html.basic", "<div>\n<p>a</p>\n</div>", 7, 7, "<!--<p>a</p>-->");
		// Offsets 16 to 18 fall inside var a; in the script element, so the JavaScript line form
		// is used instead of an HTML comment.
		assertToggles("text.html.basic", "<div>\n<script>\nvar a;\n</script>\n</div>", 16, 18, "//var a;");
	}

	@Test
	public void aSelectionEndingAtALineStartLeavesThatLine() throws Exception {
		// Selecting 0 to 2 ends at the start of b, so only a is commented.
		assertEquals("//a", toggle("source.js", "a\nb", 0, 2).replaceString);
	}
}
