/*
 * Resolves go-to-definition targets for Vue-style markup. The top-level gotoDefinitions picks a
 * nested detector by the document's scope name and skips JS and CSS partitions. It falls back to
 * the HTML detector when no nested detector applies or one returns null. A nested detector tries
 * three cases in turn: a template interpolation, an event or bind attribute value, and a tag name.
 * For expressions it parses the snippet and fills its global scope with names from the enclosing
 * Vue instance and enclosing loop parameters. It then hands the active node to
 * processTemplateExpr, which walks it with a JSHyperlinkCollector.
 */
package com.prirovio.language.html;

import com.prirovio.core.utils.FileUtil;
import com.prirovio.language.Definition;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.JSHyperlinkCollector;
import com.prirovio.language.js.JSVueForNode;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.editor.html.contentassist.index.HTMLIndexReader;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.UserAgentElement;
import io.dcloud.editor.html.parsing.lexer.HTMLLexemeProvider;
import io.dcloud.editor.html.parsing.lexer.HTMLTokenType;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;

public class VueHyperlinkDetector extends HTMLHyperlinkDetector {
	/**
	 * Base detector whose attribute hooks return false and whose method hook does nothing. Used
	 * directly, it resolves only interpolations and tag names; subclasses turn on attribute
	 * handling by overriding isEventAttr and isBindAttr.
	 */
	static class AbstractNestedDetector {
		public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
			IDocument document = doc.asJFaceDocument();
			ITypedRegion region = null;
			try {
				// A non-null region is treated as a template expression with two delimiter
				// characters on each side; if an exception is thrown, region stays null and the
				// attribute and tag checks still run.
				region = AbstractNestedContentProcessor.getPartitionWithTemplatePartitioner(document, offset);
			} catch (BadLocationException e) {
				e.printStackTrace();
			}
			if (region != null) {
				String templateText = doc.get(region.getOffset(), region.getLength());
				// Drops the two delimiter characters at each end and passes region offset + 2 as
				// the snippet's base. For example, a 9-character region at offset 100 gives a
				// 5-character snippet whose first character is at document offset 102.
				templateText = templateText.substring(2, templateText.length() - 2);
				LocationInfo info = VuePage.parseTemplateExpr(templateText, offset,
						region.getOffset() + 2);
				if (info != null && info.activeNode != null && info.ast != null) {
					JSScope globalScope = info.ast.getGlobals();
					VuePage page = VuePage.parse(project, doc);
					page.setEncoding("iso8859-1");
					globalScope.setRange(new Range(0, doc.length()));
					// Symbols must be registered before collecting, so that identifiers in the
					// expression resolve to data, computed, props, setup values and loop
					// parameters.
					this.registerGlobalSymbols(offset, globalScope, page.getVueInstance(offset));
					Collection<Definition> links = VueHyperlinkDetector.processTemplateExpr(project, doc, page, globalScope, info, offset);
					// An empty result is still a non-null array, so the caller returns it instead
					// of falling back to the HTML detector.
					return links.toArray(new Definition[0]);
				}
			}
			// Reached when the offset is not in an interpolation or the snippet did not yield an
			// active node; the lexeme before the offset decides what the cursor is on.
			HTMLLexemeProvider provider = HTMLContentProcessor.createLexemeProvider(document, offset);
			Lexeme<HTMLTokenType> lexeme = provider.getPreviousLexeme(offset);
			if (lexeme != null) {
				// An EQUAL before the offset means the cursor is in an attribute value, and the
				// lexeme before the '=' holds the attribute name.
				if (lexeme.getType() == HTMLTokenType.EQUAL) {
					Lexeme<HTMLTokenType> property = provider.getPreviousLexeme(lexeme.getStartingOffset());
					if (property != null) {
						String attrName = property.getText();
						LocationInfo info = null;
						// Event names are checked before bind names, so in the Vue detector
						// "v-on:click" takes this branch even though it also starts with "v-".
						if (this.isEventAttr(attrName)) {
							Lexeme<HTMLTokenType> attrValueLexeme = provider.getLexemeFromOffset(offset);
							if (attrValueLexeme != null) {
								String attrValueText = attrValueLexeme.getText();
								// Strips the surrounding quotes. For example, a value lexeme
								// "go()" starting at offset 50 gives the snippet go() with base
								// offset 51.
								attrValueText = attrValueText.substring(1, attrValueText.length() - 1);
								info = VuePage.parseTemplateExpr(attrValueText, offset,
										attrValueLexeme.getStartingOffset()+1);
								if (info != null && info.activeNode != null && info.ast != null) {
									JSScope globalScope = info.ast.getGlobals();
									VuePage page = VuePage.parse(project, doc);
									page.setEncoding("iso8859-1");
									VueInstance vue = page.getVueInstance(offset);
									this.registerGlobalSymbols(offset, globalScope, vue);
									// Only event handlers get method names registered, so a method
									// name used in a bound value does not resolve through this
									// path.
									this.registerMethodSymbols(globalScope, vue);
									Collection<Definition> links = VueHyperlinkDetector.processTemplateExpr(project, doc, page, globalScope, info, offset);
									return links.toArray(new Definition[0]);
								}
							}
						} else if (this.isBindAttr(attrName)) {
							Lexeme<HTMLTokenType> attrValueLexeme = provider
									.getLexemeFromOffset(offset);
							if (attrValueLexeme != null) {
								String text = attrValueLexeme.getText();
								text = text.substring(1, text.length() - 1);
								info = VuePage.parseTemplateExpr(text, offset,
										attrValueLexeme.getStartingOffset()+1);
								if (info != null && info.activeNode != null && info.ast != null) {
									JSScope globalScope = info.ast.getGlobals();
									VuePage page = VuePage.parse(project, doc);
									page.setEncoding("iso8859-1");
									globalScope.setRange(new Range(0, doc.length()));
									this.registerGlobalSymbols(offset, globalScope, page.getVueInstance(offset));
									// Class bindings mark the page as VCLASS, and
									// processTemplateExpr forwards that type to the collector.
									if ("v-bind:class".equals(attrName) || ":class".equals(attrName)) {
										page.setNodeType(VuePage.SpecialNodeType.VCLASS);
									}
									Collection<Definition> links = VueHyperlinkDetector.processTemplateExpr(project, doc, page, globalScope, info, offset);
									return links.toArray(new Definition[0]);
								}
							}
						}
					}
				} else if (lexeme.getType() == HTMLTokenType.TAG_START) {
					Lexeme<HTMLTokenType> token = provider.getLexemeFromOffset(offset);
					String tagName = token.getText();
					// Converts camel case to hyphenated form, e.g. "MyButton" becomes "my-button",
					// to match index entries.
					tagName = VueInstance.convertComponentName(tagName);
					HTMLIndexReader reader = new HTMLIndexReader();
					List<ElementElement> elements = reader.getElements(project.getIndex(), tagName);
					for (ElementElement element : elements) {
						String desc = element.getDescription();
						// The first element whose description contains href="..." wins; the
						// captured path cannot contain whitespace.
						String pattern = "href=\"(\\S+)\"";
						Pattern r = Pattern.compile(pattern);
						Matcher m = r.matcher(desc);

						if (m.find()) {
							Definition[] definitions = new Definition[1];
							String href = m.group(1);
							Definition definition = new Definition();
							definition.filePath = FileUtil.ajust(href);
							if (element.getUserAgents().size() > 0) {
								UserAgentElement userAgentElement = element.getUserAgents().get(0);
								// For elements whose first user agent is "_custom_component", the
								// version string is parsed as an integer target start offset. The
								// target end is that start plus the tag token's length.
								if (userAgentElement.getPlatform().equals("_custom_component")) {
									int start = Integer.parseInt(userAgentElement.getVersion());
									definition.targetStartOffset = start;
									definition.targetEndOffset = start + token.getLength();
								}
							}
							definition.startOffset = token.getStartingOffset();
							definition.endOffset = token.getStartingOffset() + token.getLength();
							definitions[0] = definition;
							return definitions;
						}
					}
				}
			}
			// Null tells the top-level detector to fall back to the HTML detector.
			return null;
		}

		/**
		 * Registers the same first three groups as registerGlobalSymbols, without setup values or
		 * loop parameters.
		 */
		protected void registerDataSymbols(JSScope globalScope, VueInstance vue) {
			for (Entry<String, JSNode> symbol : vue.getDatas().entrySet()) {
				globalScope.addSymbol(symbol.getKey(), symbol.getValue());
			}
			for (Entry<String, JSNode> attr : vue.getComputeAttrs().entrySet()) {
				globalScope.addSymbol(attr.getKey(), attr.getValue());
			}
			for (Entry<String, JSNode> symbol : vue.getProperties().entrySet()) {
				globalScope.addSymbol(symbol.getKey(), symbol.getValue());
			}
		}
		protected boolean isBindAttr(String attrName) {
			return false;
		}
		protected void registerMethodSymbols(JSScope globalScope, VueInstance vue) {

		}
		protected boolean isEventAttr(String attrName) {
			return false;
		}
		/**
		 * Adds names in this order: data, computed, props, setup return values, then identifier
		 * parameters of loop blocks at the offset.
		 */
		protected void registerGlobalSymbols(int offset, JSScope globalScope, VueInstance vue) {
			for (Entry<String, JSNode> symbol : vue.getDatas().entrySet()) {
				globalScope.addSymbol(symbol.getKey(), symbol.getValue());
			}
			for (Entry<String, JSNode> attr : vue.getComputeAttrs().entrySet()) {
				globalScope.addSymbol(attr.getKey(), attr.getValue());
			}
			for (Entry<String, JSNode> symbol : vue.getProperties().entrySet()) {
				globalScope.addSymbol(symbol.getKey(), symbol.getValue());
			}
			// vue3 setup() 返回值支持
			for (Entry<String, JSNode> symbol : vue.getSetupValues().entrySet()) {
				globalScope.addSymbol(symbol.getKey(), symbol.getValue());
			}
			String forArrName = this.getForArrName();
			// Loop blocks are found by the attribute name from getForArrName; only plain
			// identifier parameters are added, and other parameter shapes are skipped.
			List<JSVueForNode> forNodes = vue.getPage().getForBlockNodes(forArrName, offset);
			for (JSVueForNode forNode : forNodes) {
				JSParametersNode params = forNode.getParams();
				if (params != null) {
					for (IParseNode child : params) {
						if (child instanceof JSIdentifierNode) {
							globalScope.addSymbol(child.getText(), (JSNode) child);
						}
					}
				}
			}
		}
		protected String getForArrName() {
			return "v-for";
		}
	}
	/**
	 * Quick-app style detector: event attributes start with "on", methods are top-level option
	 * functions, and loops use "for". It has no bind attributes, so the bind branch is never
	 * taken.
	 */
	static class UXNestedDetector extends AbstractNestedDetector {

		@Override
		public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
			return super.gotoDefinitions(doc, offset, project);
		}
		protected String getForArrName() {
			return "for";
		}
		@Override
		protected boolean isEventAttr(String attrName) {
			// For example "onclick" counts, and so does any other name beginning with "on".
			return attrName.startsWith("on");
		}
		@Override
		protected void registerMethodSymbols(JSScope globalScope, VueInstance vue) {
			Map<String ,JSNode> methods = vue.getMethods(true);
			for (Entry<String, JSNode> method : methods.entrySet()) {
				globalScope.addSymbol(method.getKey(), method.getValue());
			}
		}
	}
	/**
	 * Inherits all of the UX detector's rules unchanged.
	 */
	static class NMLNestedDetector extends UXNestedDetector {

	}
	/**
	 * Vue detector: "@" and "v-on:" mark events, ":" and "v-" mark bindings, and methods come from
	 * the "methods" option.
	 */
	static class VueNestedDetector extends AbstractNestedDetector {

		@Override
		public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
			return super.gotoDefinitions(doc, offset, project);
		}
		@Override
		protected boolean isEventAttr(String attrName) {
			return attrName.startsWith("@") || attrName.startsWith("v-on:");
		}
		@Override
		protected boolean isBindAttr(String attrName) {
			// Covers shorthand ":value" and directives such as "v-if" or "v-model"; "v-for" uses
			// the inherited loop attribute name.
			return attrName.startsWith(":") || attrName.startsWith("v-");
		}
		@Override
		protected void registerGlobalSymbols(int offset, JSScope globalScope, VueInstance vue) {
			super.registerGlobalSymbols(offset, globalScope, vue);
		}
		@Override
		protected void registerMethodSymbols(JSScope globalScope, VueInstance vue) {
			Map<String ,JSNode> methods = vue.getMethods();
			for (Entry<String, JSNode> method : methods.entrySet()) {
				globalScope.addSymbol(method.getKey(), method.getValue());
			}
		}



	}
	/**
	 * Applies the Vue rules to documents with plain HTML scope.
	 */
	static class HTMLVueNestedDetector extends VueNestedDetector {

	}
	/**
	 * Keyed by TextDocument scope name. The instances are shared statically and keep no per-call
	 * state.
	 */
	private static Map<String, AbstractNestedDetector> fDetectors = new HashMap<String, AbstractNestedDetector>();
	static {
		fDetectors.put("source.vue.html", new VueNestedDetector());
		fDetectors.put("source.ux.html", new UXNestedDetector());
		fDetectors.put("source.nml", new NMLNestedDetector());
		fDetectors.put("text.html.basic", new HTMLVueNestedDetector());
	}
	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		try {
			IDocument document = doc.asJFaceDocument();
			// getPartition needs a partitioner, so one is connected on first use.
			if (document.getDocumentPartitioner() == null) {
				new HTMLDocumentProvider().connect(document);
			}
			ITypedRegion region = document.getPartition(offset);
			// Offsets in JS or CSS partitions skip the nested detectors and go straight to the
			// inherited detector.
			if (!region.getType().startsWith("__js_") && !region.getType().startsWith("__css_")) {
				AbstractNestedDetector detector = fDetectors.get(doc.getScope());
				if (detector != null) {
					Definition[] result = detector.gotoDefinitions(doc, offset, project);
					if (result != null) {
						return result;
					}
				}
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
		// Also reached after a BadLocationException and whenever the nested detector returns null.
		return super.gotoDefinitions(doc, offset, project);
	}
	protected static Collection<Definition> processTemplateExpr(Project project, TextDocument doc, VuePage page,
			JSScope globalScope, LocationInfo info, int offset) {
		JSHyperlinkCollector collector = new JSHyperlinkCollector(doc, project, info.ast, offset);

		JSNode activeNode = (JSNode) info.activeNode;
		VuePage.SpecialNodeType specialNodeType = page.nodeType();
		// The collector receives the enum ordinal, so reordering SpecialNodeType constants changes
		// the value it sees.
		collector.setNodeType(specialNodeType.ordinal());
		// The walk starts at the active node, not the whole snippet AST.
		activeNode.accept(collector);
		return collector.getHyperlinks();
	}
}
