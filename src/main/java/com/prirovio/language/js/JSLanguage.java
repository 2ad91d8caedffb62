/*
 * Serves JavaScript to the language server. For every scope it hands out a new content processor
 * and hyperlink detector, parses text into a tree, picks an indexing participant by file name,
 * loads metadata completions and builds the outline. The outline comes from a recursive pair:
 * addOutline decides whether a node becomes an item, and addChildren walks a node's children,
 * passing the item that contains them as their parent. item creates each entry and attaches it.
 */
package com.prirovio.language.js;

import com.prirovio.language.Completion;
import com.prirovio.language.IContentProcessor;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.ILanguage;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.LanguageServer.OutlineItem;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.index.JSFileIndexingParticipant;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.index.core.IFileStoreIndexingParticipant;
import io.dcloud.index.core.IndexManager;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * JavaScript and the scopes served like it.
 */
public class JSLanguage implements ILanguage {

	/**
	 * The proposals of the globals of the built-in JavaScript metadata, loaded first when it is not.
	 */
	public static ICompletionProposal[] loadMetadataCompletions(String scope) {
		// Makes sure the metadata index exists before getCoreGlobals reads it below.
		new JSFileIndexingParticipant().checkMetadataIndex(null);
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		for (PropertyElement global : JSIndexQueryHelper.createIndexHelper(null, null).getCoreGlobals(null, null)) {
			// Functions become FUNCTION proposals and every other global becomes an ATTRIBUTE.
			proposals.add(Completion.create(global instanceof FunctionElement ? Completion.Type.FUNCTION : Completion.Type.ATTRIBUTE,
					global.getName(), global.getDescription(), global.getSource(), -1, 0));
		}
		return proposals.toArray(new ICompletionProposal[0]);
	}

	@Override
	public IContentProcessor getContentProcessor(String scope) {
		// A new instance on each call, so requests share no state. The scope is not used.
		return new JSContentProcessor();
	}

	@Override
	public IHyperlinkDetector getHyperlinkDetector(String scope) {
		return new JSHyperlinkDetector();
	}

	@Override
	public IParseRootNode createAST(String contents) {
		return ParserPoolFactory.parse(ParserPoolFactory.JS, contents).getRootNode();
	}

	/**
	 * @return a participant for the file, a library file among them; null for one not indexed
	 */
	@Override
	public IFileStoreIndexingParticipant createIndexingParticipant(String fileName) {
		// The lookup uses only the bare file name, with the folders dropped. When several
		// participants match, only the first is used.
		List<IFileStoreIndexingParticipant> participants = IndexManager.instance().getIndexParticipants(new File(fileName).getName());
		return participants.isEmpty() ? null : participants.get(0);
	}

	/**
	 * Lists the functions, classes with their methods, variables, object literal members and
	 * objects or functions assigned to a name, each with the items declared inside it. Object
	 * literals count as values of those, as arguments, as exports and as a JSON document, not
	 * elsewhere.
	 */
	@Override
	public List<LanguageServer.OutlineItem> getOutlineItems(TextDocument document, IRange range) {
		OutlineItem top = new OutlineItem();
		// With a range, only that slice of the text is parsed, and the slice's starting offset is
		// passed to the parser along with it.
		addOutline(range == null ? createAST(document.get()) : ParserPoolFactory.parse(ParserPoolFactory.JS,
				document.get(range.getStartingOffset(), range.getLength()), range.getStartingOffset()).getRootNode(), top);
		// The root item only holds the others. Its children are the top-level items.
		return top.children;
	}

	private static void addOutline(IParseNode node, OutlineItem parent) {
		// For declarations, pairs and assignments, the first child is taken as the name and the
		// last child as the value.
		IParseNode name = node.getFirstChild();
		IParseNode value = node.getLastChild();
		if (node instanceof JSFunctionNode || node instanceof JSClassNode) {
			String text = node instanceof JSMethodNode ? ((JSMethodNode) node).getMethodName() : name.getText();
			// An anonymous function or class, whose text is empty, gets no item. Its contents are
			// listed under the enclosing item instead.
			addChildren(node, text.isEmpty() ? parent : item(parent, text, node, name, Completion.Type.FUNCTION));
		} else if (name instanceof JSMethodNode) {
			// Only the method is visited, under the same parent. The node's other children are not
			// walked.
			addOutline(name, parent);
		} else if (node instanceof JSDeclarationNode || node instanceof JSNameValuePairNode || node instanceof JSAssignmentNode
				&& (value instanceof JSFunctionNode || value instanceof JSArrowFunctionNode || value instanceof JSClassNode
						|| value instanceof JSObjectNode)) {
			// Declarations and name-value pairs always get an item. Assignments get one only when
			// the value is a function, arrow function, class or object literal, because && binds
			// tighter than ||. For example, a = {b: 1} lists a with b beneath it, while a = 1
			// lists nothing.
			String text = JSObjectNode.keyOf(name);
			// Only functions and arrow functions are FUNCTION items. Classes, object literals and
			// other values become ATTRIBUTE items.
			boolean function = value instanceof JSFunctionNode || value instanceof JSArrowFunctionNode;
			addChildren(value, item(parent, text, node, name, function ? Completion.Type.FUNCTION : Completion.Type.ATTRIBUTE));
		} else if (!(node instanceof JSObjectNode) || node.getParent() instanceof JSArgumentsNode
				|| node.getParent() instanceof JSExportDeclarationNode || node.getParent() instanceof IParseRootNode) {
			// Any other node adds no item of its own: its children go under the same parent. An
			// object literal nested anywhere else, such as in an array or a return statement, is
			// skipped along with all its contents.
			addChildren(node, parent);
		}
	}

	private static void addChildren(IParseNode node, OutlineItem parent) {
		for (IParseNode child : node) {
			addOutline(child, parent);
		}
	}

	/**
	 * Adds the item of a node whose name covers the given range to the parent item.
	 */
	public static OutlineItem item(OutlineItem parent, String name, IRange node, IRange nameNode, Completion.Type type) {
		OutlineItem item = new OutlineItem();
		item.parent = parent;
		item.name = name;
		item.type = type;
		// The start and end offsets span the whole node, while range_start and range_end cover
		// only the name node.
		item.startoffset = node.getStartingOffset();
		item.endoffset = node.getEndingOffset();
		item.range_start = nameNode.getStartingOffset();
		item.range_end = nameNode.getEndingOffset();
		// The item is attached before the caller walks the children, which then take this item as
		// their parent.
		parent.addChild(item);
		return item;
	}
}
