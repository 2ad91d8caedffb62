/*
 * Resolves go-to-definition requests in HTML and Vue documents by dispatching on the document
 * partition under the cursor. Script partitions are reparsed as JavaScript and handed to the
 * shared JS detector. Style partitions go to a LESS, SCSS or Stylus detector chosen from the style
 * tag's lang attribute, with offsets mapped back into the page, or otherwise to the CSS detector.
 * Markup partitions try, in order, tag names, database attributes on the current line (collection,
 * action, field, where) and inline event handlers, and fall back to CSS. Field and where lookups
 * ask a Node connection to parse the attribute text, then search the schema of the collection
 * named on the same line.
 */
package com.prirovio.language.html;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.RegularUtils;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Definition;
import com.prirovio.language.IHyperlinkDetector;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.css.CSSHyperlinkDetector;
import com.prirovio.language.js.JSHyperlinkDetector;
import com.prirovio.language.rpc.IMsgConnection;
import com.prirovio.language.rpc.ResponseMessageFuture;

import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.parsing.HTMLParseRootNode;
import io.dcloud.editor.html.parsing.HTMLParseState;
import io.dcloud.editor.html.parsing.HTMLParser;
import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.editor.js.contentassist.index.JSIndexReader;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.IParseState;
import io.dcloud.parsing.ParseResult;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage;

/**
 * HTML 超链接捕获
 */
public class HTMLHyperlinkDetector implements IHyperlinkDetector {

	/**
	 * Static, so every instance delegates script-block and inline-handler lookups to this one
	 * detector.
	 */
	static JSHyperlinkDetector jsDetector = new JSHyperlinkDetector();
	
	/**
	 * Fallback for style partitions and for markup lines with no handled attribute under the
	 * cursor.
	 */
	static CSSHyperlinkDetector cssDetector = new CSSHyperlinkDetector();
	
	/**
	 * Needs whitespace before an on* attribute; group 1 is the event name and group 2 the quoted
	 * handler text, which gotoDefinitions reads with group index 2. Values containing characters
	 * outside the class, such as $ or [, do not match at all.
	 */
	public static final String JS_EVENT_PATTERN = "[\\s]+(on[a-zA-Z]+)[\\s]*=[\\s]*[\"']([\\{\\}'(,)\\.\\s=:;_a-zA-Z0-9-]*)[\"']";
	/**
	 * Group 1 is the comma-separated collection list; unlike the event pattern, '=' ':' and ';'
	 * are not allowed in the value.
	 */
	public static final String DB_COLLECTION_PATTERN = "[\\s]+collection[\\s]*=[\\s]*[\"']([\\{\\}'(,)\\.\\s_a-zA-Z0-9-]*)[\"']";
	public static final String DB_ACTION_PATTERN = "[\\s]+action[\\s]*=[\\s]*[\"']([\\{\\}'(,)\\.\\s_a-zA-Z0-9-]*)[\"']";
	
	/**
	 * The field and where values use the same character class, and the captured text is sent whole
	 * to the Node parser.
	 */
	public static final String DB_FIELD_PATTERN = "[\\s]+field[\\s]*=[\\s]*[\"']([\\{\\}'(,)\\.\\s_a-zA-Z0-9-]*)[\"']";
	public static final String DB_WHERE_PATTERN = "[\\s]+where[\\s]*=[\\s]*[\"']([\\{\\}'(,)\\.\\s_a-zA-Z0-9-]*)[\"']";
	
	
	
	/**
	 * Stripped from handler text before parsing, with the region start moved forward by its
	 * length.
	 */
	private static final String JS_EVENT_PREFIX = "javascript:";
	/**
	 * Type tags passed to detectDBStringDefinitions to choose between a schema lookup and an
	 * action lookup.
	 */
	private static final String DB_COLLECTION = "collection";
	private static final String DB_ACTION = "action";
	private static final String DB_FIELD = "field";
	private static final String DB_GROUP = "group";
	private static final String DB_WHERE = "where";
	/**
	 * Returns null when nothing resolves; the markup branch returns directly from several steps,
	 * bypassing the result variable.
	 */
	@Override
	public Definition[] gotoDefinitions(TextDocument doc, int offset, Project project) {
		Definition[] result = null;
		
		IDocument document = doc.asJFaceDocument();
		// getPartition depends on a partitioner, so one is connected on first use and reused by
		// later calls on the same document.
		if (document.getDocumentPartitioner() == null) {
			new HTMLDocumentProvider().connect(document);
		}
		
		try {
			ITypedRegion region = document.getPartition(offset);
			if (region.getType().startsWith("__js_")) {
				result = detectJavaScript(doc, offset, project, document);
			} else if(region.getType().startsWith("__css_")) {
				try{
				// The partition just before the style content is expected to be the opening style
				// tag, which carries the lang attribute.
				IRange range = HTMLContentProcessor.getActiveScriptRange(document, offset);
				ITypedRegion prevRegion= document.getPartition(range.getStartingOffset() - 1);
				if(prevRegion != null && prevRegion.getType().equals("__html_style")){
					// Appending the close tag makes the opening tag parse as a complete element,
					// so child 0 of the root is the style element.
					String styleTag = document.get(prevRegion.getOffset(), prevRegion.getLength()) + "</style>";
					HTMLParser nestParser = new HTMLParser();
					IParseState parseState = new HTMLParseState(styleTag);
					ParseResult parseResult = nestParser.parse(parseState);
					if(parseResult != null){
						IParseRootNode tagroot = parseResult.getRootNode();
						HTMLParseRootNode htmltag = (HTMLParseRootNode)tagroot;
						HTMLElementNode tagNode = (HTMLElementNode)htmltag.getChild(0);
						String lang = tagNode.getAttributeValue("lang");
						if(lang != null){
							IHyperlinkDetector detector = null;
							String scope = doc.getScope();
							// Only less, scss and stylus get a dedicated detector; any other lang,
							// or none, falls through to the CSS id lookup below.
							if("less".equals(lang)){
								scope = "source.css.less";
								detector = LanguageServer.getLanguage(scope).getHyperlinkDetector("source.css.less");
							}else if("scss".equals(lang)){
								scope = "source.css.scss";
								detector = LanguageServer.getLanguage(scope).getHyperlinkDetector("source.css.scss");
							}else if("stylus".equals(lang)){
								scope = "source.stylus";
								detector = LanguageServer.getLanguage("source.stylus").getHyperlinkDetector("source.stylus");
							}
							if(detector != null){
								// The sub-document starts at the style content, so the cursor is
								// made relative: content at 500 and cursor at 520 give offset 20.
								TextDocument subDoc = doc.sub(range, scope);
								subDoc.setLangId(lang);
								Definition[] defs = detector.gotoDefinitions(subDoc, offset - range.getStartingOffset(), project);
								if(defs != null && defs.length > 0) {
									for(Definition def : defs){
										def.filePath = FileUtil.ajust(def.filePath);
										File targetFile = new File(def.filePath);
										File selfFile = new File(doc.getURI());
										// Only definitions pointing into this same file are
										// shifted back; a sub-document target at 12 becomes 512.
										// Negative offsets mark unset positions and stay as they
										// are.
										if(targetFile.compareTo(selfFile) == 0){
											if(def.targetStartOffset >= 0){
												def.targetStartOffset += range.getStartingOffset();
												def.targetEndOffset += range.getStartingOffset();
											}
											if(def.startOffset >= 0){
												def.startOffset += range.getStartingOffset();
												def.endOffset += range.getStartingOffset();
											}
										}
									}
								}
								// Once a dedicated detector exists, its answer is returned even if
								// null or empty, so the CSS id lookup is not tried.
								return defs;
							}
						}
					}
				}
				}catch(Exception e){
					// Any failure while routing the style block falls through to the CSS id
					// lookup.
					System.err.println(e.getMessage());
				}
				result = cssDetector.gotoIdDefinitions(doc, offset, project);
			} else {
				// A non-empty tag result takes priority over every attribute-based lookup.
				result = detectTagDefinitions(region, offset, project, doc, document);
				if(result != null && result.length > 0) {
					return result;
				}
				
				try {
					// Attribute detection works on the single line containing the cursor, so regex
					// regions are in line coordinates.
					IRegion lineRegion = document.getLineInformationOfOffset(offset);
					String line = doc.get(lineRegion.getOffset(), lineRegion.getLength());
					int lineOffset = offset - lineRegion.getOffset();
					
					IRegion[] collectionRegions = RegularUtils.matchs(HTMLHyperlinkDetector.DB_COLLECTION_PATTERN, line, 1);
					// Kept so field and where lookups know which schemas to search; it stays null
					// without a collection attribute on this line, and detectDBFieldDefinitions
					// then returns null.
					IRegion collectionRegion = null;
					if(collectionRegions.length > 0) {
						collectionRegion = collectionRegions[0];
						// Only the first match on the line is used. For <x collection="user">,
						// group 1 spans 15..19, so cursor positions 16 to 19 match, but 15, just
						// after the quote, does not.
						if(lineOffset > collectionRegion.getOffset() && lineOffset <= collectionRegion.getOffset() + collectionRegion.getLength()) { 
							return detectDBStringDefinitions(project, collectionRegion, lineRegion, offset, line, HTMLHyperlinkDetector.DB_COLLECTION);
						}
					}
					
					IRegion[] actionRegions = RegularUtils.matchs(HTMLHyperlinkDetector.DB_ACTION_PATTERN, line, 1);
					if(actionRegions.length > 0) {
						IRegion actionRegion = actionRegions[0];
						if(lineOffset > actionRegion.getOffset() && lineOffset <= actionRegion.getOffset() + actionRegion.getLength()) { 
							return detectDBStringDefinitions(project, actionRegion, lineRegion, offset, line, HTMLHyperlinkDetector.DB_ACTION);
						}
					}
					
					IRegion[] fieldRegions = RegularUtils.matchs(HTMLHyperlinkDetector.DB_FIELD_PATTERN, line, 1);
					IRegion[] whereRegions = RegularUtils.matchs(HTMLHyperlinkDetector.DB_WHERE_PATTERN, line, 1);
					// A field attribute is checked before a where attribute when both are on the
					// line.
					if(fieldRegions.length > 0 || whereRegions.length > 0) {
						if(fieldRegions.length > 0) {
							IRegion fieldRegion = fieldRegions[0];
							if(lineOffset > fieldRegion.getOffset() && lineOffset <= fieldRegion.getOffset() + fieldRegion.getLength()) {	
								return detectDBFieldDefinitions(project, fieldRegion,
										lineRegion, offset, line, collectionRegion);
							}
						}
						if(whereRegions.length > 0) {
							IRegion whereRegion = whereRegions[0];
							if(lineOffset > whereRegion.getOffset() && lineOffset <= whereRegion.getOffset() + whereRegion.getLength()) {	
								return detectDBFieldDefinitions(project, whereRegion,
										lineRegion, offset, line, collectionRegion);
							}
						}
					}
					
					IRegion[] regions = RegularUtils.matchs(HTMLHyperlinkDetector.JS_EVENT_PATTERN, line, 2);
					// With no inline handler on the line, the CSS detector gets the request.
					if(regions == null || regions.length == 0) {
						return cssDetector.gotoDefinitions(doc, offset, project);
					}
					IRegion targetRegion = null;
					for(IRegion r : regions) {
						// Both ends are inclusive here, unlike the database attribute checks
						// above.
						if(r.getOffset() <= lineOffset && r.getOffset() + r.getLength() >= lineOffset) {
							targetRegion = r;
							break;
						}
					}
					if(targetRegion != null) {
						String jsEventFuncName = line.substring(targetRegion.getOffset(), targetRegion.getOffset() + targetRegion.getLength());
						int start = targetRegion.getOffset();
						int length = targetRegion.getLength();
						// For javascript:go() the start moves forward by 11 and the length shrinks
						// by 11, leaving go() to parse.
						if(StringUtil.isNotEmpty(jsEventFuncName) && jsEventFuncName.startsWith(JS_EVENT_PREFIX)) {
							jsEventFuncName = jsEventFuncName.replaceFirst(JS_EVENT_PREFIX, "");
							start += JS_EVENT_PREFIX.length();
							length -= JS_EVENT_PREFIX.length();
						}
						// Converted to document coordinates and passed as the parse offset, so AST
						// node offsets match the absolute cursor offset given to processAST.
						IRegion range = new Region(lineRegion.getOffset() + start, length);
						IParseNode ast = null;
						try {
							ast = ParserPoolFactory.parse(ParserPoolFactory.JS, document.get(range.getOffset(), range.getLength()), range.getOffset()).getRootNode();
						} catch (Exception e) {
							e.printStackTrace();
						}
						if (ast instanceof JSParseRootNode) {
							result = jsDetector.processAST(doc, project, (JSParseRootNode) ast, offset);
						}
					} else {
						return cssDetector.gotoDefinitions(doc, offset, project);
					}
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
			
		} catch (BadLocationException e1) {
			e1.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Finds the comma-separated name under the cursor and resolves it through the project's schema
	 * or action lookup; returns a one-element array on the first hit, otherwise null.
	 */
	private Definition[] detectDBStringDefinitions(Project project, IRegion region, IRegion lineRegion, int offset, String line, String type) {
		int lineOffset = offset - lineRegion.getOffset();
		
		ArrayList<Definition> defs = new ArrayList<Definition>();

		int fromIndex = 0;
		int startOffset = region.getOffset();
		String strings = line.substring(region.getOffset(), region.getOffset() + region.getLength());
		String[] parts = strings.split(",");
		for(String part : parts) {
			// The +1 here pairs with the -1 in the link offsets. For "a, bc" at line index 15,
			// part bc gives indexOf 3, startIndex 4 and endIndex 6, so the cursor window is 19..21
			// and the link covers line positions 18..20.
			int startIndex = strings.indexOf(part.trim(), fromIndex) + 1;
			int endIndex = startIndex + part.trim().length();
			if(startOffset + startIndex <= lineOffset && startOffset + endIndex >= lineOffset) {
				Definition def = new Definition();
				
				// The type tag decides which lookup may apply; a name resolving only through the
				// other lookup yields no definition.
				if(project.findSchema(part.trim()) != null && type.equals(DB_COLLECTION)) {
					def.filePath = project.findSchema(part.trim());
				} else if(project.findAction(part.trim()) != null && type.equals(DB_ACTION)) {
					def.filePath = project.findAction(part.trim());
				}
				
				if(def.filePath != null) {
					def.startOffset = startOffset + startIndex + lineRegion.getOffset() - 1;
					def.endOffset = startOffset + endIndex + lineRegion.getOffset() - 1;
					defs.add(def);
					return defs.toArray(new Definition[0]);
				}
			}
			// Searching resumes after the matched part, so a name repeated in the list resolves to
			// its later occurrence.
			fromIndex = endIndex;
		}
		
		return null;
	}
	
	/**
	 * Returns null without a collection region, when nothing under the cursor resolves to an
	 * identifier, or when no listed schema has a matching property.
	 */
	private Definition[] detectDBFieldDefinitions(Project project, IRegion region, IRegion lineRegion, int offset, String line, IRegion collectionRegion) {
		if(collectionRegion == null) {
			return null;
		}
		
		// Cursor position relative to the start of the attribute value; it is compared with the
		// start and end values in the parser response.
		int nodeOffset = offset - lineRegion.getOffset() - region.getOffset();
		
		ArrayList<Definition> defs = new ArrayList<Definition>();

		String strings = line.substring(region.getOffset(), region.getOffset() + region.getLength());
		String collections = line.substring(collectionRegion.getOffset(), collectionRegion.getOffset() + collectionRegion.getLength());
		// Prefixing the schema file makes it a variable declaration so it parses as one JS
		// statement; the prefix length is subtracted from target offsets later.
		String tempPrefix = "var temp = ";
		String value = "";
		int tokenStart = 0;

        IMsgConnection conn = LanguageServer.getNodeConnection();

        Map<String, String> params = new HashMap<>();
        params.put("source", strings);		
        
        ResponseMessageFuture respFuture = conn.request("textDocument/parseField", params);
        // Blocks until the Node side answers the parseField request.
        ResponseMessage resp = respFuture.get();
        JsonParser parser = new JsonParser();
        JsonObject object = parser.parse(resp.getResult().toString()).getAsJsonObject();
        // body holds one entry per statement, each with start, end and expression.
        if(object.has("body")){
            JsonArray array = object.get("body").getAsJsonArray();
            for(int i=0;i<array.size();i++){
                JsonObject objectNode = array.get(i).getAsJsonObject();
                int start = objectNode.get("start").getAsInt();
                int end = objectNode.get("end").getAsInt();
				if(nodeOffset >= start && nodeOffset <= end) {
                    JsonObject expressionObject = objectNode.get("expression").getAsJsonObject();
                    String expressionType = expressionObject.get("type").getAsString();
                    // A bare identifier is recorded and the loop moves on, so a later statement
                    // covering the cursor overwrites it.
                    if("Identifier".equals(expressionType)){
                        tokenStart = start;
                        value = expressionObject.get("name").getAsString();
                        continue;
                    }
                    // descend through nested calls to the identifier under the offset
                    while("CallExpression".equals(expressionType)){
                        JsonObject calleeObject = expressionObject.get("callee").getAsJsonObject();
                        JsonArray argumentsArray = expressionObject.get("arguments").getAsJsonArray();
                        int calleeStart = calleeObject.get("start").getAsInt();
                        int calleeEnd = calleeObject.get("end").getAsInt();
                        // A cursor on the callee stops the descent without setting a value, so
                        // function names are never looked up.
                        if(nodeOffset >= calleeStart && nodeOffset <= calleeEnd){
                            break;
                        }
                        boolean found = false;
                        for(int j=0;j<argumentsArray.size();j++){
                            JsonObject argumentObject = argumentsArray.get(j).getAsJsonObject();
                            int argumentStart = argumentObject.get("start").getAsInt();
                            int argumentEnd = argumentObject.get("end").getAsInt();
                            if(nodeOffset >= argumentStart && nodeOffset <= argumentEnd){
                                found = true;
                                // For a(b(c)) with the cursor on c, the argument b(c) becomes the
                                // new expression and the loop repeats; the identifier c then sets
                                // value and ends the loop.
                                expressionType = argumentObject.get("type").getAsString();
                                if("Identifier".equals(expressionType)){
                                    tokenStart = argumentStart;
                                    value = argumentObject.get("name").getAsString();
                                    break;
                                }else{
                                    expressionObject = argumentObject;
                                    break;
                                }
                            }
                        }
                        if(!found){
                            break;
                        }
                    }
				}
			}			
		}

		// An empty value means the cursor was on no identifier, so no schema is read.
		if(! value.isEmpty() ){
			String[] collectionNames = collections.split(",");
			IParseRootNode ast = null;
			String contents = "";
			for(String collection : collectionNames) {
				// Collections are tried in listed order, and the first schema with a matching
				// property wins.
				File collectionFile = project.findSchemaByName(collection.trim());
				try {
					// ISO-8859-1 maps each byte to one character, so the file always decodes and
					// character offsets equal byte offsets.
					contents = FileUtils.readFileToString(collectionFile, "iso8859-1");
					contents = tempPrefix + contents;
					JSParseState parseState = new JSParseState(contents);
					try {
						ast = ParserPoolFactory.parse(ParserPoolFactory.JS, parseState).getRootNode();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(ast == null) {
					continue;
				}
				
				// For var temp = {...}, the first statement's first child is the declaration, and
				// its child 1 is the object literal.
				IParseNode declareNode = ast.getChild(0).getChild(0);
				if(declareNode instanceof JSDeclarationNode) {
					IParseNode objectNode = declareNode.getChild(1);
					if(objectNode instanceof JSObjectNode) {
						for(IParseNode childNode : objectNode.getChildren()) {
							if(childNode instanceof JSNameValuePairNode) {
								JSNameValuePairNode nameValuePairNode = (JSNameValuePairNode)childNode;
								IParseNode nameNode = nameValuePairNode.getName();
								
								// Only the top-level properties object is searched; its keys are
								// the field names matched against value.
								if(((JSStringNode)nameNode).getString().equals("properties")) {
									IParseNode valueNode = nameValuePairNode.getValue();
									if(valueNode instanceof JSObjectNode) {
										for(IParseNode propertyNode : valueNode.getChildren()) {
											if(propertyNode instanceof JSNameValuePairNode) {
												IParseNode targetNode = ((JSNameValuePairNode)propertyNode).getName();
												if(((JSStringNode)targetNode).getString().equals(value)) {
													Definition def = new Definition();
													def.filePath = collectionFile.getAbsolutePath();
													// The link covers the identifier inside the
													// attribute; the target is the key's position in the
													// file, so a key at 31 in the prefixed text maps to
													// 20, since the prefix is 11 characters.
													def.startOffset = lineRegion.getOffset() + region.getOffset() + tokenStart;
													def.endOffset = def.startOffset + value.length();
													def.targetStartOffset = targetNode.getStartingOffset() - tempPrefix.length();
													def.targetEndOffset = targetNode.getEndingOffset() - tempPrefix.length();
													
													defs.add(def);
													return defs.toArray(new Definition[0]);
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		return null;
	}	
	
	/**
	 * Resolves the tag name under the cursor, first to a component registered in this page's Vue
	 * instance, then through easycom mapping and the element index; returns null when the cursor
	 * is not on a name.
	 */
	protected Definition[] detectTagDefinitions(ITypedRegion region, int offset, Project project, TextDocument doc, IDocument document) throws BadLocationException {
		String tagName = "";
		int startOffset = -1;
		int endOffset = -1;
		
		if ("__html_tag".equals(region.getType())) {
			// For <view class="a">, the name runs from after '<' to the first space; for <view> it
			// ends before the final character. Both give view at region offset + 1 to + 5.
			tagName = document.get(region.getOffset(), region.getLength());
			int spaceIndex = tagName.indexOf(" ");
			if (spaceIndex == -1) {
				tagName = tagName.substring(1, tagName.length() - 1);
				startOffset = region.getOffset() + 1;
				endOffset = startOffset + tagName.length();
			} else {
				tagName = tagName.substring(1, spaceIndex);
				startOffset = region.getOffset() + 1;
				endOffset = startOffset + tagName.length();
			}
		} else if ("__html_tag_close".equals(region.getType())) {
			// For </view> the name starts two characters in and ends before the closing '>'.
			tagName = document.get(region.getOffset(), region.getLength());
			tagName = tagName.replace("</", "").replace(">", "").trim();
			startOffset = region.getOffset() + 2;
			endOffset = region.getOffset() + region.getLength() - 1;
		}
		// The cursor must be after the first character of the name, up to and including its end.
		if (startOffset < offset && endOffset >= offset) {
			List<Definition> defs = new ArrayList<Definition>();
			VuePage page = VuePage.parse(project, doc);
			if (page != null) {
				VueInstance vue = page.getVueInstance();
				Collection<String> comps = vue.getComponents();
				for (String comp : comps) {
					// Registered names are converted before comparison, and each match links to
					// the component's node in this same file.
					if (tagName.equals(VueInstance.convertComponentName(comp))) {
						IParseNode compNode = vue.getComponentNode(comp);
						if (compNode != null) {
							Definition d = new Definition();
							d.startOffset = startOffset;
							d.endOffset = endOffset;
							d.filePath = FileUtil.ajust(doc.getURI().toString());
							d.targetStartOffset = compNode.getStartingOffset();
							d.targetEndOffset = compNode.getEndingOffset();
							defs.add(d);
						}
					}
				}
				if (!defs.isEmpty()) {
					return defs.toArray(new Definition[0]);
				}
			}
			// An easycom entry replaces the tag name before the index query.
			HTMLIndexQueryHelper queryHelper = HTMLIndexQueryHelper.createIndexHelper(project, doc);
			JSIndexReader reader = new JSIndexReader();
			Map<String, String> easycoms = reader.getEasycoms(project.getIndex(), false);
			if(easycoms.containsKey(tagName)){
				tagName = easycoms.get(tagName);
			}
			ElementElement ee = queryHelper.getElement(project.getIndex(), tagName);
			if (ee != null) {
				List<String> files = ee.getDocuments();
				if (CollectionsUtil.isNotEmpty(files)) {
					for (String file : files) {
						Definition d = new Definition();
						d.startOffset = startOffset;
						d.endOffset = endOffset;
						d.filePath = FileUtil.ajust(file);
						// No target offsets are known, so the regex in searchText locates the
						// component's default export in each indexed document.
						d.targetStartOffset = -1;
						d.targetEndOffset = -1;
						d.searchText = "export[\\s]+default[\\s]*{";
						defs.add(d);
					}
					return defs.toArray(new Definition[0]);
				}
			}
		}
		return null;
	}
	
	/**
	 * Parses the active script block at its document offset so node offsets are absolute, and
	 * marks Vue single-file components before delegating to the JS detector; returns null if
	 * parsing yields no JS root.
	 */
	protected Definition[] detectJavaScript(TextDocument doc, int offset, Project project, IDocument document) throws BadLocationException {
		IRange range = HTMLContentProcessor.getActiveScriptRange(document, offset);
		IParseNode ast = null;
		try {
			ast = ParserPoolFactory.parse(ParserPoolFactory.JS, document.get(range.getStartingOffset(), range.getLength()), range.getStartingOffset()).getRootNode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (ast instanceof JSParseRootNode) {
			JSParseRootNode rootNode = (JSParseRootNode) ast;
			rootNode.setSFC(doc.isVue());
			return jsDetector.processAST(doc, project, rootNode, offset);
		}
		return null;
	}
}
