package com.prirovio.language.js;

import com.prirovio.language.Definition;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.html.VuePage;

import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Collects the definitions of the name it is started on: a name is followed to the values bound to
 * it in its scope, an imported name into the module's exports, and a name bound nowhere to the
 * globals other files of the project define; a property to the members of what its object is.
 * Each definition points at the declared name where there is one, and is given once.
 */
public class JSHyperlinkCollector extends JSTreeWalker {

	private final TextDocument fDocument;
	private final Project fProject;
	private final JSParseRootNode fAst;
	private int fNodeType;
	private final List<Definition> fHyperlinks = new ArrayList<Definition>();

	public JSHyperlinkCollector(TextDocument doc, Project project, JSParseRootNode ast, int offset) {
		fDocument = doc;
		fProject = project;
		fAst = ast;
	}

	/**
	 * @param type
	 *            the ordinal of {@link VuePage.SpecialNodeType}; in a :class object the keys are
	 *            class names, not names of the script
	 */
	public void setNodeType(int type) {
		fNodeType = type;
	}

	public Collection<Definition> getHyperlinks() {
		return fHyperlinks;
	}

	private JSNodeHyperlinkInferrer createInferrer(boolean singleIdentifier) {
		JSNodeHyperlinkInferrer inferrer = new JSNodeHyperlinkInferrer(fProject, fDocument.getURI(), fProject.getIndex(), fAst.getGlobals());
		inferrer.setSingleIdentifier(singleIdentifier);
		return inferrer;
	}

	@Override
	public void visit(JSIdentifierNode node) {
		IParseNode parent = node.getParent();
		if (parent instanceof JSGetPropertyNode && node.getIndex() == 1) {
			visit((JSGetPropertyNode) parent);
			return;
		}
		if (fNodeType == VuePage.SpecialNodeType.VCLASS.ordinal() && parent instanceof JSNameValuePairNode) {
			return;
		}
		JSNodeHyperlinkInferrer inferrer = createInferrer(true);
		inferrer.visit(node);
		Map<String, List<JSNode>> targets = new LinkedHashMap<String, List<JSNode>>();
		for (Map.Entry<String, List<JSNode>> entry : inferrer.getTargetNodes().entrySet()) {
			for (JSNode target : entry.getValue()) {
				if (target instanceof JSImportDeclarationNode) {
					addImported(targets, node.getText(), (JSImportDeclarationNode) target);
				} else {
					targets.computeIfAbsent(entry.getKey(), k -> new ArrayList<JSNode>()).add(target);
				}
			}
		}
		if (targets.isEmpty()) {
			addProjectGlobals(targets, node.getText());
		}
		addHyperlinks(node, targets);
	}

	@Override
	public void visit(JSGetPropertyNode node) {
		JSNodeHyperlinkInferrer inferrer = createInferrer(false);
		inferrer.visit(node);
		addHyperlinks(node.getRightHandSide(), inferrer.getTargetNodes());
	}

	/**
	 * Adds what the module exports under the name.
	 */
	private void addImported(Map<String, List<JSNode>> targets, String name, JSImportDeclarationNode node) {
		JSNodeHyperlinkInferrer inferrer = createInferrer(false);
		inferrer.visit(node);
		for (Map.Entry<String, List<JSNode>> entry : inferrer.getTargetNodes().entrySet()) {
			for (JSNode target : entry.getValue()) {
				if (name.equals(getDeclaredName(target).getText())) {
					targets.computeIfAbsent(entry.getKey(), k -> new ArrayList<JSNode>()).add(target);
				}
			}
		}
	}

	/**
	 * Adds the values of the globals of that name that other indexed files of the project define.
	 */
	private void addProjectGlobals(Map<String, List<JSNode>> targets, String name) {
		if (fProject.isNull()) {
			return;
		}
		for (PropertyElement global : fProject.getJSIndexQueryHelper(fDocument).getGlobals(fProject.getIndex(), fProject, null, name)) {
			File file = global.getSource() == null ? null : fProject.getFile(global.getSource());
			if (file == null || !file.isFile() || file.toURI().equals(fDocument.getURI())) {
				continue;
			}
			try {
				IParseNode root = ParserPoolFactory.parse(ParserPoolFactory.JS, FileUtils.readFileToString(file, StandardCharsets.UTF_8)).getRootNode();
				JSPropertyCollection symbol = ((JSParseRootNode) root).getGlobals().getLocalSymbol(name);
				if (symbol != null) {
					targets.computeIfAbsent(file.toURI().toString(), k -> new ArrayList<JSNode>()).addAll(symbol.getValues());
				}
			} catch (IOException e) {
				// a file that cannot be read defines nothing
			}
		}
	}

	private void addHyperlinks(IParseNode source, Map<String, List<JSNode>> targets) {
		for (Map.Entry<String, List<JSNode>> entry : targets.entrySet()) {
			for (JSNode target : entry.getValue()) {
				IParseNode name = getDeclaredName(target);
				Definition definition = new Definition();
				definition.filePath = new File(URI.create(entry.getKey())).getAbsolutePath();
				definition.searchText = source.getText();
				definition.startOffset = source.getStartingOffset();
				definition.endOffset = source.getEndingOffset() + 1;
				definition.targetStartOffset = name.getStartingOffset();
				definition.targetEndOffset = name.getEndingOffset();
				if (fHyperlinks.stream().noneMatch(d -> d.filePath.equals(definition.filePath) && d.targetStartOffset == definition.targetStartOffset)) {
					fHyperlinks.add(definition);
				}
			}
		}
	}

	/**
	 * @return the name a value is declared or assigned under, or the node itself
	 */
	private static IParseNode getDeclaredName(JSNode node) {
		IParseNode parent = node.getParent();
		if (node instanceof JSFunctionNode && !((JSFunctionNode) node).getName().isEmpty()) {
			return ((JSFunctionNode) node).getName();
		}
		if ((parent instanceof JSDeclarationNode || parent instanceof JSNameValuePairNode || parent instanceof JSAssignmentNode)
				&& node.getIndex() == 1) {
			return parent.getFirstChild();
		}
		return node;
	}
}
