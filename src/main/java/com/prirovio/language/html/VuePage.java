/*
 * Parses a page's text as HTML with nested script parsing and answers Vue-related editor queries
 * against that tree: the component option object for a position, the unicloud-db and v-for context
 * around it, and all identifiers. Option objects come from getVueInstanceOptions, which reads the
 * export of a single-file component or runs JSVueInstanceFinder otherwise; in a plain page an
 * element id "#id" is matched against instances indexed for this document or for referencing
 * script files. getClientDbNodes reads the offset stored by setActiveOffset, so that setter must
 * be called first. v-for values are parsed by a small token parser, and the resulting nodes are
 * shifted into document offsets.
 */
package com.prirovio.language.html;

import beaver.Scanner;
import beaver.Symbol;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.JSClientDbNode;
import com.prirovio.language.js.JSContentProcessor;
import com.prirovio.language.js.JSVueForNode;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.core.IFilter;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.parsing.HTMLParseRootNode;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.html.parsing.ast.HTMLSpecialNode;
import io.dcloud.editor.html.parsing.ast.HTMLTextNode;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.parsing.JSFlexScanner;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.JSParser;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.lexer.JSTokenType;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseNodeAttribute;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.util.ParseUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class VuePage {

	private HTMLParseRootNode fRootNode;
	private Project fProject;
	private TextDocument fDocument;
	/**
	 * Set from document.isVue() once; it chooses between looking up the exported component object
	 * and looking up instances by element id.
	 */
	private boolean fSFC;
	private String fEncoding = "utf-8";
	/**
	 * Map key under which the exported options object of a single-file component is stored, since
	 * it has no element id.
	 */
	public static final String SFC_EL = "__sfc__";

	public static enum SpecialNodeType {
		DEFAULT, VCLASS
	}

	private SpecialNodeType fNodeType = SpecialNodeType.DEFAULT;

	private VuePage(Project project, TextDocument document, HTMLParseRootNode htmlroot) {
		this.fRootNode = htmlroot;
		this.fProject = project;
		this.fDocument = document;
		this.fSFC = document.isVue();
	}

	public boolean isSFC() {
		return fSFC;
	}

	/**
	 * Returns null when the parser yields something other than an HTML root or throws;
	 * nested-language parsing is what gives script blocks a JSParseRootNode child that the option
	 * lookups below depend on.
	 */
	public static VuePage parse(Project project, TextDocument document) {
		try {
			HTMLParser htmlparser = new HTMLParser();
			HTMLParseState htmlstate = new HTMLParseState(document.get());
			htmlstate.setParseNestedLanguage(true);
			IParseRootNode htmlroot = htmlparser.parse(htmlstate).getRootNode();
			if (!(htmlroot instanceof HTMLParseRootNode)) {
				return null;
			}
			return new VuePage(project, document, (HTMLParseRootNode) htmlroot);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Map<String, JSObjectNode> getVueOptionObjects() {
		final Map<String, JSObjectNode> objects = new HashMap<String, JSObjectNode>();
		ParseUtil.treeApply(fRootNode, new IFilter<IParseNode>() {

			@Override
			public boolean include(IParseNode item) {
				// Only special nodes whose first child is a parsed JS root contribute; putAll
				// means a later script with the same key replaces an earlier entry.
				if (item instanceof HTMLSpecialNode) {
					HTMLSpecialNode script = (HTMLSpecialNode) item;
					IParseNode root = script.getFirstChild();
					if (root instanceof JSParseRootNode) {
						JSParseRootNode rootNode = (JSParseRootNode) root;
						objects.putAll(VuePage.getVueInstanceOptions(rootNode, isSFC()));
						return false;
					}

				}
				return true;
			}
		}, false);
		return objects;
	}

	public VueInstance getVueInstance(int offset) {
		VueInstance instance = new VueInstance(this);
		// A real offset in a plain page resolves by element id; getVueInstance() passes -1, so it
		// always takes the SFC_EL entry, which is null when no script yields one.
		if (!isSFC() && offset != -1) {
			JSObjectNode option = getVueOptionObject(offset);
			instance.setVueOption(option);
		} else {
			Map<String, JSObjectNode> options = getVueOptionObjects();
			JSObjectNode option = options.get(SFC_EL);
			instance.setVueOption(option);
		}
		return instance;
	}

	/**
	 * 
	 * getVueOptionObject:(基于id，获选项对象，向其他文件查找声明). <br/>
	 *
	 * @param offset
	 * @return
	 */
	public JSObjectNode getVueOptionObject(int offset) {
		IParseNode activeElNode = getActiveHTMLNode(offset);
		HTMLIndexQueryHelper indexHelper = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		Map<String, Set<String>> refs = indexHelper.getJSReferences(getProject());
		String docPath = getProject().getRelativeDocumentPath(getDocument().getURI()).toString();
		// Collects the script files whose set of referencing documents contains this page's
		// relative path, i.e. scripts this page loads.
		Set<String> javascriptRefs = new HashSet<String>();
		if (CollectionsUtil.isNotEmpty(refs)) {
			for (Map.Entry<String, Set<String>> entry : refs.entrySet()) {
				if (entry.getValue().contains(docPath)) {
					javascriptRefs.add(entry.getKey());
				}
			}
		}
		JSIndexQueryHelper jsHelper = JSIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		// Instance keys indexed for this document itself, compared below against "#" plus an
		// element id.
		Collection<String> instances = jsHelper.getVueInstances(getProject().getIndex(), getDocument().getURI());
		if (activeElNode != null) {
			// Walks from the deepest node at offset up to the root, so for <div
			// id="app"><p>|</p></div> the p has no id and the search continues with key "#app".
			IParseNode activeNode = activeElNode;
			while (activeNode != null) {
				if (activeNode instanceof HTMLElementNode) {
					HTMLElementNode element = (HTMLElementNode) activeNode;
					String id = element.getID();
					if (StringUtil.isNotEmpty(id)) {
						String key = "#" + id;
						// When this document declares the instance, the answer is final: its local
						// option object, or null, and no referencing file is consulted.
						if (instances.contains(key)) {
							Map<String, JSObjectNode> options = getVueOptionObjects();
							if (options.containsKey(key)) {
								return options.get(key);
							}
							return null;
						} else {
							if (!javascriptRefs.isEmpty()) {
								for (String ref : javascriptRefs) {
									// Files missing on disk are skipped before the index is asked
									// about them.
									File refFile = new File(FileUtil.ajust(ref));
									if (!refFile.exists()) {
										continue;
									}
									Collection<String> refInstances = jsHelper.getVueInstances(getProject().getIndex(),
											refFile.toURI());
									if (refInstances.contains(key)) { // found !
										try {
											JSParser parser = new JSParser();
											// The referenced file is read with fEncoding, which
											// defaults to utf-8 and can be changed by setEncoding.
											String source = FileUtils.readFileToString(refFile,
													fEncoding);
											JSParseState state = new JSParseState(source, 0, true, true);
											
											IParseRootNode rootNode = parser.parse(state).getRootNode();
											if(rootNode == null || !(rootNode instanceof JSParseRootNode)){
												continue;
											}
											JSParseRootNode jsRoot = (JSParseRootNode) rootNode;
											// The URI is attached so nodes from the parsed file
											// can be traced back to it; options are then gathered
											// in non-SFC mode since a plain script has no
											// component export.
											jsRoot.setURI(refFile.toURI());
											Map<String, JSObjectNode> options = getVueInstanceOptions(jsRoot, false);
											if (!options.containsKey(key)) {
												return null;
											}
											return options.get(key);
										} catch (Exception e) {
											// A read or parse failure moves on to the next
											// referencing file instead of ending the search.
											continue;
										}
									}
								}
							}
						}
					}
				}
				activeNode = activeNode.getParent();
			}
		}
		return null;
	}

	/**
	 * 
	 * getActiveHTMLNode:(获取offset对应的最深的html node). <br/>
	 *
	 * @param offset
	 * @return
	 */
	public IParseNode getActiveHTMLNode(int offset) {
		// One-element array lets the anonymous filter write the result back to this method.
		final IParseNode[] activeElNode = new IParseNode[1];
		final int curPos = offset;
		ParseUtil.treeApply(fRootNode, new IFilter<IParseNode>() {

			@Override
			public boolean include(IParseNode item) {
				// The filter always returns true, so the whole tree is visited and each node
				// containing the offset overwrites the previous one; the last such node wins, and
				// null is returned when none contains it.
				if (item.contains(curPos)) {
					activeElNode[0] = item;
					return true;
				}
				return true;
			}
		}, false);
		return activeElNode[0];
	}

	/**
	 * 
	 * getClientDbNodes:(从全局看，处理html中的unicloud-db). <br/>
	 *
	 * @return
	 */
	public List<JSClientDbNode> getClientDbNodes() {
		List<JSClientDbNode> dbNodes = new ArrayList<JSClientDbNode>();
		// Uses fActiveOffset, which stays 0 until setActiveOffset is called.
		IParseNode activeElNode = getActiveHTMLNode(fActiveOffset);
		if (activeElNode != null) {
			IParseNode activeNode = activeElNode;
			if (activeNode instanceof HTMLTextNode) {
				activeNode = activeNode.getParent();
			}
			while (activeNode != null) {
				if (activeNode instanceof HTMLElementNode) {
					HTMLElementNode forNode = (HTMLElementNode) activeNode;
					// The nearest enclosing unicloud-db or uni-clientdb element is taken and the
					// loop breaks there, so the list holds at most one node.
					if (forNode.getElementName().equals("unicloud-db")
							|| forNode.getElementName().equals("uni-clientdb")) { // found the block, unicloud-db
						String vslots = forNode.getAttributeValue("v-slot:default");
						String collection = forNode.getAttributeValue("collection");
						String field = forNode.getAttributeValue("field");
						String where = forNode.getAttributeValue("where");
						String getnone = forNode.getAttributeValue(":getone");
						JSClientDbNode dbNode = new JSClientDbNode(getProject());
						dbNode.setWhere(where);
						dbNode.setFields(field);
						// getone is true only for the exact string "true".
						dbNode.setGetone("true".equals(getnone));
						dbNode.setVslots(vslots);
						if (StringUtil.isNotBlank(collection)) {
							// Split on commas without trimming, so "a,b" gives [a, b] while "a, b"
							// gives "a" and " b".
							dbNode.setCollections(Arrays.asList(collection.split(",")));
						}
						// A synthetic JS root parents the db node to the element and spans the
						// element's range, giving it a location in the document.
						JSParseRootNode rootNode = new JSParseRootNode();
						rootNode.setParent(forNode);
						rootNode.addChild(dbNode);
						rootNode.setLocation(forNode.getStart(), forNode.getEnd());
						dbNodes.add(dbNode);
						break;
					}
				}
				activeNode = activeNode.getParent();
			}
		}
		return dbNodes;
	}

	/**
	 * 
	 * getForBlockNodes:(从局部看， 处理 v-for 表达式, 而且基本是流程表达式). <br/>
	 *
	 * @param forAttrName
	 * @param offset
	 */
	public List<JSVueForNode> getForBlockNodes(String forAttrName, int offset) {
		List<JSVueForNode> forNodes = new ArrayList<JSVueForNode>();
		IParseNode activeElNode = getActiveHTMLNode(offset);
		if (activeElNode != null) {
			IParseNode activeNode = activeElNode;
			// Unlike getClientDbNodes, the walk does not stop at the first match: every ancestor
			// element carrying the attribute adds a node, innermost first.
			while (activeNode != null) {
				if (activeNode instanceof HTMLElementNode) {
					HTMLElementNode forNode = (HTMLElementNode) activeNode;
					String forExprString = forNode.getAttributeValue(forAttrName);
					IParseNodeAttribute attr = forNode.getAttribute(forAttrName);
					int startingOffset = 0;
					if (attr != null) {
						// Expression offsets begin one character past the start of the attribute's
						// value range; without an attribute the offset stays 0.
						startingOffset = attr.getValueRange().getStartingOffset() + 1;
					}
					// A value like "{{item in list}}" is parsed as "item in list" and its offset
					// moves 2 further to skip the braces.
					if (forExprString != null && forExprString.startsWith("{{") && forExprString.endsWith("}}")) {
						forExprString = forExprString.substring(2, forExprString.length() - 2);
						startingOffset += 2;
					}
					if (StringUtil.isNotBlank(forExprString)) {
						try {
							JSVueForNode node = parseForNode(forExprString);
							if (node != null) {
								JSParseRootNode rootNode = new JSParseRootNode();
								rootNode.setParent(forNode);
								rootNode.addChild(node);
								rootNode.setLocation(node.getStart(), node.getEnd());
								// The parser produces offsets relative to the expression string;
								// shifting by startingOffset puts them in document coordinates.
								ParseUtil.addOffset(rootNode, startingOffset, false);
								forNodes.add(node);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Scanner.Exception e) {
							e.printStackTrace();
						}
					}
				}
				activeNode = activeNode.getParent();
			}
		}
		return forNodes;
	}

	/**
	 * Recursive-descent parser for v-for values; token always holds the current lookahead, and
	 * ensure checks it in place while eat advances first and then checks.
	 */
	private static class ForNodeParser {

		private JSFlexScanner fScanner;
		private Symbol token;

		/**
		 * Scanner errors are only printed, leaving token unchanged.
		 */
		void advance() {
			try {
				token = fScanner.nextToken();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Scanner.Exception e) {
				e.printStackTrace();
			}
		}

		public JSVueForNode parse(String forExprString) {
			try {
				fScanner = new JSFlexScanner();
				fScanner.setSource(forExprString);
				// Primes token with the first symbol; any RuntimeException thrown by the match
				// methods is caught below and turns into null.
				advance();
				return matchForNode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		private JSVueForNode matchForNode() {
			Symbol in;
			JSParametersNode params;
			JSNode list;
			switch (JSTokenType.get(token.getId())) {
				case IDENTIFIER:
					JSNode item = new JSIdentifierNode(token);
					advance();
					// "item, index in list": the comma branch gathers the remaining names until
					// IN.
					if (token.getId() == JSTokenType.COMMA.getIndex()) {
						params = matchVforParamsNode(item);
						in = ensure(JSTokenType.IN);
						list = matchListNode();
						return new JSVueForNode(in, params, list);
					} else if (token.getId() == JSTokenType.EOF.getIndex()) {
						return new JSVueForNode(null, null, item);
					} else {
						// "item in list": the current token must already be IN, hence ensure
						// rather than eat.
						params = new JSParametersNode(item);
						in = ensure(JSTokenType.IN);
						list = matchListNode();
						return new JSVueForNode(in, params, list);
					}
				case LPAREN:
					// "(item, index) in list": after the parameters token sits on ")", so eat
					// advances onto IN.
					params = matchParamsNode();
					in = eat(JSTokenType.IN);
					list = matchListNode();
					return new JSVueForNode(in, params, list);
				default:
					throw new RuntimeException("Parse error! error token : " + token.toString());
			}
		}

		private Symbol ensure(JSTokenType type) {
			if (token.getId() != type.getIndex()) {
				throw new RuntimeException("Parse error!Expect " + type.getName() + ",but the token is " + token.value);
			}
			return token;
		}

		/**
		 * Starts by eating the identifier after IN, then folds each ".name" into a property chain:
		 * "a.b.c" becomes get(get(a,b),c); other tokens are skipped, so "list.slice(0)" yields
		 * list.slice.
		 */
		private JSNode matchListNode() {
			JSNode list = new JSIdentifierNode(eat(JSTokenType.IDENTIFIER));
			advance();
			while (token.getId() != JSTokenType.EOF.getIndex()) {
				if (token.getId() == JSTokenType.DOT.getIndex()) {
					Symbol dot = token;
					list = new JSGetPropertyNode(list, dot, new JSIdentifierNode(eat(JSTokenType.IDENTIFIER)));
				}
				advance();
			}
			return list;
		}

		private Symbol eat(JSTokenType type) {
			advance();
			if (token.getId() != type.getIndex()) {
				throw new RuntimeException("Parse error!Expect " + type.getName() + ",but the token is " + token.value);
			}
			return token;
		}

		/**
		 * Entered on "(": each round eats an identifier and expects "," or ")", so "()" or "(a b)"
		 * throws, as does reaching EOF before ")".
		 */
		private JSParametersNode matchParamsNode() {
			List<JSNode> params = new ArrayList<JSNode>();
			while (token.getId() != JSTokenType.EOF.getIndex()) {
				params.add(new JSIdentifierNode(eat(JSTokenType.IDENTIFIER)));
				advance();
				if (token.getId() == JSTokenType.RPAREN.getIndex()) {
					return new JSParametersNode(params.toArray(new JSNode[0]));
				}
				if (token.getId() != JSTokenType.COMMA.getIndex()) {
					throw new RuntimeException(
							"Parse error!Expect " + JSTokenType.COMMA.getName() + " or )!");
				}
			}
			throw new RuntimeException("Parse error!Expect " + JSTokenType.RPAREN.getName() + ",but the token is EOF!");
		}

		/**
		 * Entered on the comma after the first name; names are collected until IN, and any token
		 * other than a comma between them throws.
		 */
		private JSParametersNode matchVforParamsNode(JSNode item) {
			List<JSNode> params = new ArrayList<JSNode>();
			params.add(item);
			while (token.getId() != JSTokenType.EOF.getIndex()) {
				params.add(new JSIdentifierNode(eat(JSTokenType.IDENTIFIER)));
				advance();
				if (token.getId() == JSTokenType.IN.getIndex()) {
					return new JSParametersNode(params.toArray(new JSNode[0]));
				}
				if (token.getId() != JSTokenType.COMMA.getIndex()) {
					throw new RuntimeException("Parse error!Expect " + JSTokenType.COMMA.getName() + " or in !"
							+ "\"");
				}
			}
			throw new RuntimeException("Parse error!Expect " + JSTokenType.IN.getName() + ",but the token is EOF!" + "\"");
		}
	}

	/**
	 * 
	 * parseForNode:(解析for表达式，转成一个JSNode使用). <br/>
	 *
	 * @param forExprString
	 * @return
	 * @throws Scanner.Exception
	 */
	protected JSVueForNode parseForNode(String forExprString) throws IOException, Scanner.Exception {
		ForNodeParser parser = new ForNodeParser();
		return parser.parse(forExprString);
	}

	private Project getProject() {
		return fProject;
	}

	private TextDocument getDocument() {
		return fDocument;
	}

	public Collection<String> getIdentifiers() {
		final Collection<String> result = new HashSet<String>();
		// Visits the whole tree, including parsed scripts; the set drops repeated names.
		ParseUtil.treeApply(fRootNode, new IFilter<IParseNode>() {

			@Override
			public boolean include(IParseNode item) {
				if (item instanceof JSIdentifierNode) {
					result.add(item.getText());
				}
				return true;
			}
		}, false);
		return result;
	}

	public static Map<String, JSObjectNode> getVueInstanceOptions(IParseNode node, boolean isSFC) {
		Map<String, JSObjectNode> objects = new HashMap<String, JSObjectNode>();
		// Only top-level children of the JS root are inspected, and the first export declaration
		// resolving to an object literal, or "module.exports = {...}" assignment, wins, giving a
		// single SFC_EL entry; the map stays empty when neither is found.
		if (isSFC) { // find export node
			IParseNode container = node;
			if (node instanceof JSParseRootNode == false) {
				container = node.getRootNode();
			}
			for (IParseNode child : container) {
				if (child instanceof JSExportDeclarationNode) {
					JSExportDeclarationNode exportNode = (JSExportDeclarationNode) child;
					IParseNode eNode = exportNode.getFirstChild();
					eNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(eNode);
					if (eNode instanceof JSObjectNode) {
						objects.put(SFC_EL, (JSObjectNode) eNode);
						return objects;
					}
				} else if (child instanceof JSAssignmentNode) {
					JSAssignmentNode assignNode = (JSAssignmentNode) child;
					if ("module.exports".equals(assignNode.getLeftHandSide().toString())) {
						IParseNode eNode = assignNode.getRightHandSide();
						if (eNode instanceof JSObjectNode) {
							objects.put(SFC_EL, (JSObjectNode) eNode);
							return objects;
						}
					}
				}
			}
			return objects;
		}
		// Outside single-file mode the keys are whatever JSVueInstanceFinder reports, such as the
		// "#id" keys matched in getVueOptionObject.
		JSVueInstanceFinder finder = new JSVueInstanceFinder();
		if (node instanceof JSParseRootNode) {
			finder.visit((JSParseRootNode) node);
		} else {
			finder.visit((JSNode) node);
		}
		objects.putAll(finder.getVueOptions());
		return objects;
	}

	/**
	 * Wraps a template expression in a call and returns the location info at the given offset.
	 */
	public static LocationInfo parseTemplateExpr(String template_expr, int offset,
			final int startingOffset) {

		final JSParser parser = new JSParser();
		// Wrapping the expression as call arguments lets a text like "a, b" parse as JavaScript;
		// the start is moved back by the prefix length, so with startingOffset 100 the source
		// begins at 88 and the expression's first character lands at 100.
		String var = "__vue__call(";
		String source = var + template_expr + ")";
		JSParseState state = new JSParseState(source, startingOffset - var.length(), false, false);
		try {
			IParseRootNode rootNode = parser.parse(state).getRootNode();
			JSContentProcessor jsProcessor = new JSContentProcessor();
			if (rootNode == null) {
				return null;
			}
			// The location is taken one character before offset; a null root or any exception
			// yields null.
			return jsProcessor.getLocation((JSParseRootNode) rootNode, offset - 1);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Map<String, JSNode> getVueOptions(JSParseRootNode root) {
		// The root's own isSFC flag decides between export lookup and instance search.
		return getVueOptions(root, root.isSFC());
	}

	public static Map<String, JSNode> getVueOptions(JSConstructNode newVue) {
		return getVueOptions(newVue, false);
	}

	private static Map<String, JSNode> getVueOptions(IParseNode container, boolean sfc) {
		Map<String, JSNode> result = new HashMap<String, JSNode>();
		Map<String, JSObjectNode> objects = VuePage.getVueInstanceOptions(container, sfc);
		// Declarations of all option objects are merged into one map, and a later object replaces
		// an earlier entry with the same name.
		for (JSObjectNode objectNode : objects.values()) {
			Map<String, JSNode> propertiesNode = objectNode.getProperties();
			result.putAll(new VueInstance(propertiesNode).getAllDeclarations());
		}
		return result;
	}

	public VueInstance getVueInstance() {
		return getVueInstance(-1);
	}

	public void setEncoding(String encoding) {
		this.fEncoding = encoding;
	}

	/**
	 * The node type is only stored and returned here; DEFAULT until set.
	 */
	public void setNodeType(SpecialNodeType type) {
		fNodeType = type;
	}

	public SpecialNodeType nodeType() {
		return fNodeType;
	}

	/**
	 * Read only by getClientDbNodes.
	 */
	private int fActiveOffset;

	public void setActiveOffset(int offset) {
		fActiveOffset = offset;
	}
	
}
