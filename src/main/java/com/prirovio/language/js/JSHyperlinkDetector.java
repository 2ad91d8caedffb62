/*
 * Parses the document's whole text as JavaScript, marks the tree as a Vue single-file component
 * when the document is one, and walks the node at the caret with a JSHyperlinkCollector, which
 * gathers the definitions. A caret just after a name still resolves it, since processAST falls
 * back to the node one character before the offset.
 */
package com.prirovio.language.js;

import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;

/**
 * Finds where the name at the caret of a JavaScript document is defined.
 */
public class JSHyperlinkDetector implements IHyperlinkDetector {

	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		IParseRootNode root = ParserPoolFactory.parse(ParserPoolFactory.JS, doc.get()).getRootNode();
		// A null root also fails this test, so a document that gives no JavaScript tree yields an
		// empty array.
		if (!(root instanceof JSParseRootNode)) {
			return new Definition[0];
		}
		((JSParseRootNode) root).setSFC(doc.isVue());
		return processAST(doc, project, (JSParseRootNode) root, offset);
	}

	/**
	 * @return the definitions of the name at the offset, or just before it, in the tree
	 */
	public Definition[] processAST(TextDocument doc, Project project, JSParseRootNode ast, int offset) {
		IParseNode node = ast.getNodeAtOffset(offset);
		if (!(node instanceof JSIdentifierNode)) {
			// With the caret right after a name, as in foo|, the node at the offset is whatever
			// follows it. The node at offset - 1 replaces it only when it is an identifier or a
			// property access.
			IParseNode before = ast.getNodeAtOffset(offset - 1);
			node = before instanceof JSIdentifierNode || before instanceof JSGetPropertyNode ? before : node;
		}
		if (!(node instanceof JSNode)) {
			return new Definition[0];
		}
		// The collector gets the root and the original offset, not just the node, so it can look
		// beyond the node it visits.
		JSHyperlinkCollector collector = new JSHyperlinkCollector(doc, project, ast, offset);
		((JSNode) node).accept(collector);
		return collector.getHyperlinks().toArray(new Definition[0]);
	}
}
