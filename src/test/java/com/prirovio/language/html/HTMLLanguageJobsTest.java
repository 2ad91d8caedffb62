/*
 * Checks HTML folding, outline, DOM node location and document partitioning. Folding and outline
 * send the PAGE text, while the DOM location services read a temporary file written once in setup.
 * The partition test connects a document provider directly to a JFace document, without the
 * server.
 */
package com.prirovio.language.html;

import static org.junit.Assert.assertEquals;

import com.prirovio.language.TestServer;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.junit.BeforeClass;
import org.junit.Test;

import com.google.gson.JsonObject;

public class HTMLLanguageJobsTest {

	private static final String PAGE = "<html>\n<body>\n<div>\n  <p>a</p>\n</div>\n<script>\nfunction f() {\n  return 1;\n}\n</script>\n</body>\n</html>";
	private static String file;

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
		// The DOM file has a doctype, an empty head and a body holding a div with one p, so
		// element indices are predictable.
		File dom = File.createTempFile("dom", ".html");
		dom.deleteOnExit();
		Files.write(dom.toPath(), "<!DOCTYPE html><html><head></head><body><div><p>hi</p></div></body></html>".getBytes());
		file = dom.getPath();
	}

	private static String call(String service, String key, Object value) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("scope", "text.html.basic");
		body.addProperty("filePath", file);
		// Gson turns the value, an int or an int array, into the JSON for the given key.
		body.add(key, new com.google.gson.Gson().toJsonTree(value));
		return TestServer.execute(service, body.toString()).jsonBody;
	}

	@Test
	public void foldStructNestsElementsAndTheScriptsTree() throws Exception {
		assertEquals("[{\"startline\":0,\"endline\":11,\"children\":[{\"startline\":1,\"endline\":10,\"children\":[{\"startline\":2,"
				+ "\"endline\":4},{\"startline\":5,\"endline\":9,\"children\":[{\"startline\":6,\"endline\":8}]}]}]}]",
				call("textDocument/foldStruct", "contents", PAGE));
	}

	@Test
	public void outlineListsElements() throws Exception {
		// Ends are inclusive: the p element spans 22 to 29, the offsets of its first < and last >,
		// and the range marks the tag name starting just after <.
		assertEquals("[{\"name\":\"html\",\"startoffset\":0,\"endoffset\":100,\"range_start\":1,\"range_end\":4,\"children\":[{\"name\":"
				+ "\"body\",\"startoffset\":7,\"endoffset\":92,\"range_start\":8,\"range_end\":11,\"children\":[{\"name\":\"div\","
				+ "\"startoffset\":14,\"endoffset\":36,\"range_start\":15,\"range_end\":17,\"children\":[{\"name\":\"p\",\"startoffset\":22,"
				+ "\"endoffset\":29,\"range_start\":23,\"range_end\":23}]},{\"name\":\"script\",\"startoffset\":38,\"endoffset\":84,"
				+ "\"range_start\":39,\"range_end\":44}]}]}]", call("textDocument/outline", "contents", PAGE));
	}

	@Test
	public void locatesDOMNodesLeavingOutTextAndTheDoctype() throws Exception {
		// Offset 49 is in the text hi; the path counts only elements, so body is index 1 after
		// head, and neither the doctype nor text nodes are counted.
		assertEquals("{\"nodePath\":\"0,html,1,body,0,div,0,p\"}", call("textDocument/locateDOMNodeToPath", "startOffset", 49));
		// Index path 0,1,0 reaches the div, which spans 40 to 59 in the file; there is no target,
		// so the target offsets are -1.
		assertEquals("{\"filePath\":\"" + file + "\",\"startOffset\":40,\"endOffset\":59,\"targetStartOffset\":-1,\"targetEndOffset\":-1}",
				call("textDocument/locateDOMNodeInFile", "nodeIndexs", new int[] { 0, 1, 0 }));
		// body has one child element, so index 1 is out of range and the reply is empty.
		assertEquals("{}", call("textDocument/locateDOMNodeInFile", "nodeIndexs", new int[] { 0, 1, 1 }));
	}

	@Test
	public void partitionsTagsScriptsStylesAndTemplates() throws Exception {
		IDocument document = new Document("<style a=\"1\">b{}</style><!--c--><p>{{ d }}</p><script>e</script><a");
		new HTMLDocumentProvider().connect(document);
		StringBuilder types = new StringBuilder();
		for (org.eclipse.jface.text.ITypedRegion region : document.computePartitioning(0, document.getLength())) {
			types.append(document.get(region.getOffset(), region.getLength())).append('=').append(region.getType()).append(' ');
		}
		assertEquals("<style a=\"1\">=__html_style b{}=__css_default </style>=__html_tag_close <!--c-->=__html_comment <p>=__html_tag "
				+ "{{ d }}=__html_template </p>=__html_tag_close <script>=__html_script e=__js_default </script>=__html_tag_close "
				+ "<a=__html_tag ", types.toString());
	}
}
