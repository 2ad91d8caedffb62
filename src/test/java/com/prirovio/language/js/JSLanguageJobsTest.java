/*
 * Runs the JavaScript fold-structure and outline services end to end through TestServer and
 * compares each status and exact JSON reply. The server starts once for the class, before any
 * test. Every request carries the same scope and file path, so only the source text changes. The
 * last test checks that source with a syntax error still yields results for the part before the
 * error.
 */
package com.prirovio.language.js;

import static org.junit.Assert.assertEquals;

import com.prirovio.language.TestServer;
import com.prirovio.thrift.Response;

import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

public class JSLanguageJobsTest {

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/**
	 * Builds the JSON body with scope, filePath and contents, serialises it with toString and
	 * sends it under the given service name.
	 */
	private static Response call(String service, String contents) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("scope", "source.js");
		body.addProperty("filePath", "/p/a.js");
		body.addProperty("contents", contents);
		return TestServer.execute(service, body.toString());
	}

	@Test
	public void foldStructNestsMultiLineNodes() throws Exception {
		Response response = call("textDocument/foldStruct",
				"function f(a) {\n  var o = {\n    y: [\n      1\n    ]\n  };\n  var s = {a: [1]};\n}\n/*\n */");
		assertEquals(200, response.status);
		assertEquals("[{\"startline\":0,\"endline\":7,\"children\":[{\"startline\":1,\"endline\":5,"
				+ "\"children\":[{\"startline\":2,\"endline\":4}]}]},{\"startline\":8,\"endline\":9}]", response.jsonBody);
	}

	@Test
	public void outlineListsDeclarationsAndMembers() throws Exception {
		// Offsets are character positions, and range_end is inclusive. For example, f starts at
		// 94, nine characters after function at 85, so a one-letter name has equal start and end.
		// Members of the default export appear at top level, methods holds go, and the import
		// gives no entry.
		Response response = call("textDocument/outline", "import a from './a'; export default { data(){ return {x:1} }, "
				+ "methods: { go(){} } }; function f(p){}; var v = 1; class C { m(){} }");
		assertEquals(200, response.status);
		assertEquals("[{\"name\":\"data\",\"startoffset\":38,\"endoffset\":59,\"range_start\":38,\"range_end\":41,\"type\":\"FUNCTION\"},"
				+ "{\"name\":\"methods\",\"startoffset\":62,\"endoffset\":80,\"range_start\":62,\"range_end\":68,\"type\":\"ATTRIBUTE\","
				+ "\"children\":[{\"name\":\"go\",\"startoffset\":73,\"endoffset\":78,\"range_start\":73,\"range_end\":74,\"type\":\"FUNCTION\"}]},"
				+ "{\"name\":\"f\",\"startoffset\":85,\"endoffset\":99,\"range_start\":94,\"range_end\":94,\"type\":\"FUNCTION\"},"
				+ "{\"name\":\"v\",\"startoffset\":106,\"endoffset\":110,\"range_start\":106,\"range_end\":106,\"type\":\"ATTRIBUTE\"},"
				+ "{\"name\":\"C\",\"startoffset\":113,\"endoffset\":129,\"range_start\":119,\"range_end\":119,\"type\":\"FUNCTION\","
				+ "\"children\":[{\"name\":\"m\",\"startoffset\":123,\"endoffset\":127,\"range_start\":123,\"range_end\":123,\"type\":\"FUNCTION\"}]}]",
				response.jsonBody);
	}

	@Test
	public void syntaxErrorsStillAnswerWithWhatParsed() throws Exception {
		String contents = "var x = [\n 1\n];\nfunction f( {\n";
		Response fold = call("textDocument/foldStruct", contents);
		assertEquals(200, fold.status);
		assertEquals("[{\"startline\":0,\"endline\":2}]", fold.jsonBody);
		Response outline = call("textDocument/outline", contents);
		assertEquals(200, outline.status);
		assertEquals("[{\"name\":\"x\",\"startoffset\":4,\"endoffset\":13,\"range_start\":4,\"range_end\":4,\"type\":\"ATTRIBUTE\"},"
				+ "{\"name\":\"f\",\"startoffset\":16,\"endoffset\":29,\"range_start\":25,\"range_end\":25,\"type\":\"FUNCTION\"}]",
				outline.jsonBody);
	}
}
