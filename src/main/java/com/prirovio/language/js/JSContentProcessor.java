/*
 * Answers three editor requests for JavaScript text: parameter info for the call around the caret,
 * completion proposals, and a help URL for a property. Each request parses the requested text into
 * an AST with getAst and classifies the caret with getLocation into a LocationType, and the action
 * is chosen from that type. For .jql files getAst puts a fixed sentence in front of the text, so
 * offsets from the parsed tree are shifted by that sentence's length and must be shifted back
 * before the file is read. computeCompletions falls back to token scanning in getLocationByLexeme
 * when the tree gives no useful location. It then runs a list of strategies that share one index
 * helper and merges their proposals.
 */
package com.prirovio.language.js;

import beaver.Scanner;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Completion;
import com.prirovio.language.Help;
import com.prirovio.language.IDocumentProvider;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.strategy.AddCoreLibraryStrategy;
import com.prirovio.language.js.strategy.AddImportPropertyStrategy;
import com.prirovio.language.js.strategy.AddKeywordStrategy;
import com.prirovio.language.js.strategy.AddObjectLiteralPropertyStrategy;
import com.prirovio.language.js.strategy.AddProjectLibraryStrategy;
import com.prirovio.language.js.strategy.AddPropertyStrategy;
import com.prirovio.language.js.strategy.AddSpecSymbolStrategy;
import com.prirovio.language.js.strategy.AddStringValueStrategy;
import com.prirovio.language.js.strategy.AddSymbolInScopeStrategy;
import com.prirovio.language.js.strategy.AddThisPropertyStrategy;
import com.prirovio.language.js.strategy.AddWithPropertyStrategy;
import com.prirovio.language.js.strategy.IStrategy;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.build.util.TimeoutException;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.common.contentassist.ILexemeProvider;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.JSLocationIdentifier;
import io.dcloud.editor.js.contentassist.LocationType;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.inferencing.JSCurrentNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.JSFlexLexemeProvider;
import io.dcloud.editor.js.parsing.JSFlexScanner;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.JSParser;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSErrorNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNamedImportsNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.lexer.JSTokenType;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Overrides the document provider, parameter info, completion and help hooks of
 * CommonContentProcessor. It keeps no mutable state of its own; the document, project and JFace
 * document all come from the base class.
 */
public class JSContentProcessor extends CommonContentProcessor {

	@Override
	protected IDocumentProvider getDocumentProvider() {
		// A new provider is built on every call; nothing is cached here.
		return new JSDocumentProvider();
	}

	/**
	 * Declares db in the parsed text of a .jql file. Its length, 29 characters, is the shift
	 * applied to offsets in getAst, getFuncDetail and computeCompletions.
	 */
	private final String _customSentence = "let db = uniCloud.database();";
	/**
	 * Matched with endsWith against the file name, so the test is case-sensitive.
	 */
	private final String _jqlSuffix = ".jql";

	/**
	 * Type name that getLocation looks for among the inferred types of an enclosing object
	 * literal; a match sets the location context to "Vue".
	 */
	private final String _componentOptions = "ComponentOptions";

	/**
	 * Returns null for a comment partition, for a caret inside a function, arrow function or
	 * object literal that comes before any call, or when no node is found. Otherwise it returns a
	 * list holding at most one map with the keys methodName, parametersInfo, returnTypes,
	 * initOffset and isCustom. The list is empty when no function can be resolved.
	 */
	@Override
	public List<HashMap<String, Object>> getFuncDetail(Options option) {
		int offset = option.offset;
		// 当前输入区域
		IDocument document = getJFaceDocument();
		try {
			// For a .jql file the caller has moved the caret past the sentence getAst puts in front;
			// the file's own text is read at the caret.
			ITypedRegion region = document.getPartition(getDocument().getFileName().endsWith(_jqlSuffix)
					? offset - _customSentence.length() : offset);
			// Unlike computeCompletions, the sdoc comment partition is also rejected here,
			// together with the two plain comment kinds.
			if ("__js_sdoc_comment".equals(region.getType()) || "__js_multiline_comment".equals(region.getType())
					|| "__js_singleline_comment".equals(region.getType())) {
				// 参数信息不提供自动提示。
				return null;
			}
		} catch (BadLocationException e) {
			// A failed partition lookup is only printed, and the analysis goes on as if the caret
			// were in code.
			e.printStackTrace();
		}
		// Only the range given by range_start and range_length is parsed, and range_start is
		// handed to the parser as the base offset of that source.
		JSParseRootNode ast = getAst(getDocument(), option.range_start, option.range_length);
		if (ast != null) {
			// Marks the tree as a single-file component when the document scope is Vue or UX HTML.
			ast.setSFC("source.vue.html".equals(getDocument().getScope())
					|| "source.ux.html".equals(getDocument().getScope()));
		}
		// 获取当前节点的类型
		LocationInfo location = getLocation(ast, offset);
		location.activeChar = option.activeChar;// 代码提示激活字符
		location.autoActivated = option.autoActivated; // 是否自动提示

		// 获取参数节点
		IParseNode node = location.activeNode;
		if (location.activeNode instanceof JSArgumentsNode) {// 如果触发区域是函数参数
			node = location.activeNode;
		}

		IParseNode pnode = node;
		// Walks up from the active node and stops at the first node that decides the case. An
		// arguments node is taken as is. For an invocation its last child is taken as the
		// arguments. A property access keeps the active node. A function or object ancestor found
		// first ends the request. Example: in foo(a|) the identifier a has an arguments parent, so
		// node becomes those arguments; in function(){ b| } the function is reached first and null
		// is returned.
		while (pnode != null) { // 获取当前函数参数区域
			if (pnode instanceof JSArgumentsNode) { // 如果父区域是函数参数，则触发函数
				node = pnode;
				break;
			} else if (pnode instanceof JSInvokeNode) { // 获取自定义函数参数
				// The cast relies on an invocation's last child being its arguments node.
				node = (JSArgumentsNode) pnode.getLastChild();
				break;
			} else if (pnode instanceof JSGetPropertyNode) {// 获取函数
				// 普通node开始点,不是参数的起始点
				node = location.activeNode;
				break;
			} else if (pnode instanceof JSFunctionNode || pnode instanceof JSArrowFunctionNode
					|| pnode instanceof JSObjectNode) {// 触发区域是对象或者函数方法中，直接返回为空
				return null;
			}
			pnode = pnode.getParent();
		}
		// An empty or unparsable document has no node at the caret, and so no parameter info.
		if (node == null) {
			return null;
		}
		// The location is then re-read one character before the arguments start, which is where
		// the callee ends. For example, with obj.fn( and the arguments starting at 10, offset 9
		// lies in fn and gives IN_PROPERTY_NAME.
		int functionOffset = node.getStartingOffset();

		// 获取当前固定偏移量的类型
		location = getLocation(ast, functionOffset - 1);

		List<String> typeNames = new ArrayList<String>();
		// 属性 function 名称
		String methodName = null;
		Collection<PropertyElement> properties = new ArrayList<PropertyElement>();
		// For a plain call the global type of the file is the candidate type, and the callee text
		// is the method name. For a property or this access, the parent object types are inferred
		// instead. A type that already defines the method adds its member directly; otherwise its
		// name is kept for an index lookup. Any other location type leaves typeNames empty and
		// methodName null, so only the scope lookup below can resolve anything.
		switch (location.type) {
		case IN_CONSTRUCTOR: // new
		case IN_VARIABLE_NAME:
			typeNames.add(JSTypeUtil.getGlobalType(getProject(), getDocument().getFileName())); // 添加全局属性
			// The method name is read from the first child of the node's parent, which for a call
			// is the callee.
			methodName = node.getParent().getFirstChild().getText();
			break;
		case IN_PROPERTY_NAME:
		case IN_THIS:
			// Finds the property access that contains the call inside its statement; its last
			// child is the called member's name.
			JSGetPropertyNode propertyNode = ParseUtil.getGetPropertyNode(node, ((JSNode) node).getContainingStatementNode());
			methodName = propertyNode.getLastChild().getText();
			List<String> types = new ArrayList<String>(2);
			// 在此之前为类型后面的点号或者类型本身
			List<TypeElement> parentTypes = ParseUtil.getParentObjectTypes(getProject(), getDocument(), node, propertyNode, functionOffset, true, location.context);
			for (TypeElement typeElement : parentTypes) {
				PropertyElement pe = typeElement.getProperty(methodName);
				if (pe != null) {
					properties.add(pe);
				} else if (StringUtil.isNotEmpty(typeElement.getName())) {
					types.add(typeElement.getName());
				}
			}
			if (types.size() > 0) {
				typeNames.addAll(types);
			}
			break;
		default:
		}
		// A member found directly on a parent type wins: the first FunctionElement among those
		// members becomes the result.
		FunctionElement result = null;
		if (!CollectionsUtil.isEmpty(properties)) {
			// 从其它type或者inject中获取
			for (PropertyElement propertyElement : properties) {
				if (propertyElement instanceof FunctionElement) {
					result = (FunctionElement) propertyElement;
					break;
				}
			}
		} else {
			// 获取当前scope的偏移量
			JSScope localScope = ParseUtil.getScopeAtOffset(node, offset);

			JSPropertyCollection propertyCollection = localScope.getSymbol(methodName);
			if (propertyCollection != null) {
				List<JSNode> values = propertyCollection.getValues();
				if (!CollectionsUtil.isEmpty(values)) {
					for (JSNode value : values) {
						AssistHelper.checkState();
						if (value.getNodeType() == JSNodeTypes.FUNCTION) {
							JSFunctionNode funcNode = (JSFunctionNode) value;
							result = new FunctionElement();
							result.setName(methodName);
							DocumentationBlock block = funcNode.getDocumentation();
							if (block != null) {
								JSTypeUtil.applyDocumentation(result, funcNode, block);
							}
							// 获取返回结果
							List<JSReturnNode> returnNodes = funcNode.getReturnNodes();
							if (!CollectionsUtil.isEmpty(returnNodes)) {
								// Return expressions are inferred in the scope that starts at the
								// function body, so locals declared in the body can be resolved.
								JSScope bodyScope = ParseUtil.getScopeAtOffset(funcNode.getBody(), funcNode.getBody().getStartingOffset());
								for (JSReturnNode returnNode : returnNodes) {
									// Each return statement is visited by its own inferrer, and
									// only returns with a JSNode expression add return types.
									JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(bodyScope, getProject(), getDocument());
									if (returnNode.getExpression() != null && returnNode.getExpression() instanceof JSNode) {
										inferrer.visit(returnNode);
										List<String> types = inferrer.getTypeNames();
										for (String type : types) {
											result.addReturnType(type);
										}
									}
								}
							}
							break;
						}
					}
				}
			}
		}
		// When the only candidate type is "Window", the types inferred from every top-level import
		// declaration are added as well. This lets an imported name called as a plain function be
		// looked up in the index.
		if (typeNames.size() == 1 && typeNames.get(0).equals("Window")) {
			IParseRootNode rootNode = (IParseRootNode) location.activeNode.getRootNode();
			JSScope globalScope = ((JSParseRootNode) rootNode).getGlobals();
			JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(globalScope, getProject(), getDocument());
			if (inferrer != null) {
				for (IParseNode child : rootNode) {
					if (child instanceof JSImportDeclarationNode) {
						inferrer.visit((JSImportDeclarationNode) child);
						List<TypeElement> elements = inferrer.getTypes();
						for (TypeElement e : elements) {
							typeNames.add(e.getName());
						}
					}
				}
			}
		}
		List<HashMap<String, Object>> results = new ArrayList<HashMap<String, Object>>();
		// 从系统中查找
		if (!typeNames.isEmpty() && methodName != null && result == null) {
			JSIndexQueryHelper indexHelper = JSIndexQueryHelper.createIndexHelper(getProject(), getDocument());
			for (String typeName : typeNames) {
				AssistHelper.checkState();
				// Members are appended to the same collection that may already hold members of the
				// parent types, so each pass scans everything gathered so far.
				properties.addAll(indexHelper.getTypeMembers(getProject().getIndex(), typeName, methodName));
				if (!CollectionsUtil.isEmpty(properties)) {
					HashMap<String, Object> funcInfo = new HashMap<String, Object>();
					List<String> parametersInfo = new ArrayList<String>();
					for (PropertyElement property : properties) {
						if (property instanceof FunctionElement) {
							result = (FunctionElement) property;
							// initOffset is the end of the callee node found at functionOffset -
							// 1, not the caret.
							int endOffset = location.activeNode.getEndingOffset();

							List<ParameterElement> parameters = ((FunctionElement) property).getParameters();
							for (ParameterElement element : parameters) {
								String parameterName = element.getName();
								String parameterTypes = element.getTypes().toString();
								String parameterDesc = element.getDescription();
								// Index entries join name, types and description with "~~~";
								// locally resolved entries below use "|" instead.
								parametersInfo.add(parameterName + "~~~" + parameterTypes + "~~~" + parameterDesc);
							}
							List<String> returnTypes = ((FunctionElement) property).getReturnTypeNames();
							String returnString = returnTypes.toString();
							funcInfo.put("methodName", methodName);
							funcInfo.put("parametersInfo", parametersInfo);
							funcInfo.put("returnTypes", returnString);
							funcInfo.put("initOffset", endOffset);
							funcInfo.put("isCustom", false);
							results.add(funcInfo);
							return results;
						}
					}
				}
			}
		}
		// A function found on a parent type or in scope is reported in the same map shape, with
		// "|" separators and isCustom set to true.
		if (result != null) {
			// 参数信息格式设置
			HashMap<String, Object> funcInfo = new HashMap<String, Object>();
			List<String> parametersInfo = new ArrayList<String>();
			int endOffset = location.activeNode.getEndingOffset();
			List<ParameterElement> parameters = result.getParameters();
			for (ParameterElement element : parameters) {
				String parameterName = element.getName();
				String parameterTypes = element.getTypes().toString();
				String parameterDesc = element.getDescription();
				parametersInfo.add(parameterName + "|" + parameterTypes + "|" + parameterDesc);
			}
			List<String> returnTypes = result.getReturnTypeNames();
			String returnString = returnTypes.toString();
			funcInfo.put("methodName", methodName);
			funcInfo.put("parametersInfo", parametersInfo);
			funcInfo.put("returnTypes", returnString);
			funcInfo.put("initOffset", endOffset);
			funcInfo.put("isCustom", true);
			results.add(funcInfo);
		}
		// Reaches here with an empty list when neither the index nor the scope gave a function.
		return results;
	}

	@Override
	public ICompletionProposal[] computeCompletions(Options option) {
		// The character test applies only to auto-activation; an explicit request on whitespace,
		// ':' or '&' goes on. The location type is set to "source.js" and then to "none" before
		// returning.
		if(!isValidActivateChars(option.activeChar) && option.autoActivated){
			getDocument().setLocationType("source.js");
			getDocument().setLocationType("none");
			return null;
		}
		Set<ICompletionProposal> result = new HashSet<ICompletionProposal>();
		int offset = option.offset;
		// 当前输入区域
		IDocument document = getJFaceDocument();
		// 判断是否在comment内。

		try {
			// The partition is read at the unshifted caret, before any .jql adjustment.
			ITypedRegion region = document.getPartition(offset);
			if ("__js_multiline_comment".equals(region.getType()) || "__js_singleline_comment".equals(region.getType())) {
				return null;
			} else if ("__js_sdoc_comment".equals(region.getType())) {
				getDocument().setLocationType("source.js");
				getDocument().addLocationType("comment.block.js");
				return null;
			}
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		JSParseRootNode ast = getAst(getDocument(), option.range_start, option.range_length);
		if (ast != null) {
			ast.setSFC("source.vue.html".equals(getDocument().getScope())
					|| "source.ux.html".equals(getDocument().getScope()));
		}
		LocationInfo location = null;
	
		// Only in .jql files is the caret moved by the sentence length, to match the text getAst
		// parsed. The prefix code below moves the range start back into the file.
		boolean isJQLFile = getDocument().getFileName().endsWith(_jqlSuffix);
		if (isJQLFile) {
			// From here on, offset is in parsed-text coordinates; it is used for the location, for
			// every strategy's compute and for the prefix length.
			offset += _customSentence.length();
		}
		// 获取当前定位的类型，-1 后才会检测到括号范围内
		location = getLocation(ast, offset - 1);

		// 设置自动提示字符
		location.activeChar = option.activeChar;
		location.autoActivated = option.autoActivated;

		// The token-based fallback only refines these two vague results; it may return the same
		// object with its type or range changed.
		if (location.type == LocationType.UNKNOWN || location.type == LocationType.IN_GLOBAL) {
			location = getLocationByLexeme(getDocument(), location, option);
		}
		if (location.type != null) {
			// The document scope is mapped to the base scope used for location types: nml becomes
			// njs, and basic HTML and Vue HTML become plain JS. The snippet type for the location
			// is then added on top.
			String defaultScope = getDocument().getScope();
			if ("source.nml".equals(defaultScope)) {
				defaultScope = "source.njs";
			} else if ("text.html.basic".equals(defaultScope)) {
				defaultScope = "source.js";
			} else if ("source.vue.html".equals(defaultScope)) {
				defaultScope = "source.js";
			}
			getDocument().setLocationType(defaultScope);

			getDocument().addLocationType(this.getSnippetType(location.type, defaultScope) );
		}

		List<IStrategy> strategies = new ArrayList<IStrategy>();
		// Each location type picks the strategies whose proposals fit it. A type with no case,
		// such as IN_VARIABLE_DECLARATION, gets only the strategy appended after the switch.
		switch (location.type) {
		case IN_CONSTRUCTOR: // new xx()
			addKeyWordCompletions(result, new String[] { "class" });
			// In a constructor position only classes, constructors and functions from core and
			// project libraries are offered, plus symbols in scope.
			strategies.add(new AddCoreLibraryStrategy(AddCoreLibraryStrategy.CLASS | AddCoreLibraryStrategy.CONSTRUCTOR | AddCoreLibraryStrategy.FUNCTION));
			strategies.add(new AddProjectLibraryStrategy(AddCoreLibraryStrategy.CLASS | AddCoreLibraryStrategy.CONSTRUCTOR | AddCoreLibraryStrategy.FUNCTION));
			strategies.add(new AddSymbolInScopeStrategy());
			break;
		case IN_VARIABLE_NAME: // a.b c
		case IN_ARGUS_VALUE: // funcA(a.b)
		case IN_ASSIGN_VALUE: // a = a.b
		case IN_GLOBAL: // a.b \n c 中间换行需要考虑
			// 获取变量声明
			addVariableStrategies(strategies);
			break;
		case IN_THIS: // this .
			strategies.add(new AddThisPropertyStrategy());
			break;
		case IN_PROPERTY_NAME: // a. 获取属性类型
			addGetPropertyStrategies(strategies);
			break;
		case IN_IMPORT_VALUE: // import {a} from "uni"
			// a 导入的属性
			strategies.add(new AddImportPropertyStrategy());
			break;
		case IN_OBJECT_LITERAL_PROPERTY: // var a = {b : }
			strategies.add(new AddObjectLiteralPropertyStrategy());
			break;
		case IN_STRING_VALUE:// 字符串自动完成，就寻找指定文件列表
			strategies.add(new AddStringValueStrategy());
			break;
		case IN_CLASS_BODY:
			// Class body keywords are added straight to the result, not through a strategy.
			addKeyWordCompletions(result, new String[] { "static", "set", "get" });
			break;
		case IN_META_PROPERTY: // new.target
			String description = "new.target";
			// After new. the only proposal added here is target.
			Completion c = Completion.create(Completion.Type.ATTRIBUTE, "target", description, "keyword", -1, 0);
			result.add(c);
			break;
		default:
			break;
		}
		// Set after the switch and before the strategies run, so they see it. A QuickApp project
		// takes precedence over Vue, and this can overwrite the "Vue" context set by getLocation.
		if (getProject().hasNature("QuickApp")) {
			location.context = "Context";
		} else if ("source.vue.html".equals(getDocument().getScope()) || ParseUtil.getVueInstance(location.activeNode) != null) {
			location.context = "Vue";
		}
		// Appended on every path, so special symbols are offered in every location.
		strategies.add(new AddSpecSymbolStrategy());
		if (!strategies.isEmpty()) {
			// One index helper is shared by all strategies. Each strategy is initialised and given
			// the helper before compute, and its proposals are merged into a set, so equal
			// proposals collapse.
			JSIndexQueryHelper indexHelper = createQueryHelper();
			for (IStrategy strategy : strategies) {
				strategy.init(option, getDocument(), getProject());
				strategy.setIndexHelper(indexHelper);
				result.addAll(strategy.compute(location, offset));
			}
		}
		// 计算代码提示前的前缀字符
		try {
			// The prefix is the text from the start of the replace range up to the caret. For .jql
			// the range start is in parsed coordinates, so 29 is subtracted before reading the
			// file, while the length is already shift-free. Example: with the file caret at 5,
			// offset is 34; a range starting at 32 reads document.get(3, 2).
			if (location != null && location.range != null) {
				if (isJQLFile) {
					System.err.println("jql document: " + document.get());
					System.err.println("jql location.range.getStartOffset: " + location.range.getStartingOffset());
					option.prefix = document.get(location.range.getStartingOffset() - _customSentence.length(),
							offset - location.range.getStartingOffset());
				} else {
					option.prefix = document.get(location.range.getStartingOffset(),
							offset - location.range.getStartingOffset());
				}
			}
			System.out.println("compute prefix:" + option.prefix);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		// Proposals come from a HashSet, so their order is not the order in which the strategies
		// ran.
		return result.toArray(new ICompletionProposal[0]);
	}

	/**
	 * Each keyword becomes a KEYWORD proposal described as "The 'name' keyword".
	 */
	protected void addKeyWordCompletions(Set<ICompletionProposal> result, String[] keywords) {
		// 添加固定的关键字
		for (String name : keywords) {
			String description = "The '" + name + "' keyword";
			Completion c = Completion.create(Completion.Type.KEYWORD, name, description, "keyword", -1, 0);
			result.add(c);
		}
	}

	/**
	 * Besides the property strategy, this copies the project's full completion scopes onto the
	 * document.
	 */
	protected void addGetPropertyStrategies(List<IStrategy> strategies) {
		strategies.add(new AddPropertyStrategy()); // a."charCode"
		getDocument().setFullCompletions(getProject().getFullCompletionScopes());
	}

	/**
	 * Variable positions get keywords, all core and project library entries, symbols in scope and
	 * properties from enclosing with statements, in that order.
	 */
	protected void addVariableStrategies(List<IStrategy> strategies) {
		strategies.add(new AddKeywordStrategy());
		strategies.add(new AddCoreLibraryStrategy(AddCoreLibraryStrategy.ALL));
		strategies.add(new AddProjectLibraryStrategy(AddCoreLibraryStrategy.ALL));
		strategies.add(new AddSymbolInScopeStrategy());
		// with 语句内的属性
		strategies.add(new AddWithPropertyStrategy());
	}

	/**
	 * The whole document is parsed. The base class is asked only when parsing yields no tree; a
	 * null from getActiveNodeInfo is returned as it is.
	 */
	@Override
	public Help openHelp(TextDocument doc, int offset, Project project) {
		JSParseRootNode rootNode = getAst(doc, 0, doc.length());
		if (rootNode != null) {
			return getActiveNodeInfo(doc, offset, project, rootNode);
		}
		return super.openHelp(doc, offset, project);
	}

	/**
	 * Handles two cases, a property access and a key in an object literal. Each resolves the
	 * property through the index and returns the first URL found, or null.
	 */
	public Help getActiveNodeInfo(TextDocument doc, int offset, Project project, JSParseRootNode rootNode) {
		LocationInfo info = getLocation(rootNode, offset);
		if (info != null) {
			// 获取类型
			if (info.type == LocationType.IN_PROPERTY_NAME || (info.type == LocationType.IN_THIS && info.activeNode != null
					&& info.activeNode.getParent() instanceof JSGetPropertyNode)) {
				if (info.activeNode != null) {
					JSNode aNode = (JSNode) info.activeNode;
					// The left side of the access is inferred to types in the global scope. Each
					// named type is then queried for the right-hand side's text, and types with
					// empty names are skipped.
					JSGetPropertyNode getNode = ParseUtil.getGetPropertyNode(aNode, aNode.getContainingStatementNode());
					JSScope scope = rootNode.getGlobals();
					JSIndexQueryHelper indexHelper = createQueryHelper();
					JSAssistNodeTypeInferrer infer = new JSAssistNodeTypeInferrer(scope, project, doc, indexHelper);
					// Projects with the UniApp_Vue nature infer with a Vue context, so Vue
					// instance members can resolve.
					if (project.hasNature("UniApp_Vue")) {
						infer.setContextType("Vue");
					}
					List<TypeElement> types = infer.getTypes(getNode.getLeftHandSide());
					for (TypeElement type : types) {
						if (StringUtil.isEmpty(type.getName())) {
							continue;
						}
						Collection<PropertyElement> props = indexHelper.getGlobals(project.getIndex(), project, doc.getFileName(), type.getName(), getNode.getRightHandSide().getText());

						String url = getPropertyUrl(props);
						if (StringUtil.isNotEmpty(url)) {
							Help result = new Help();
							result.url = url;
							return result;
						}
					}
				}

			} else if (info.type == LocationType.IN_OBJECT_LITERAL_PROPERTY) {
				// Walks up to the nearest enclosing object literal and stops at the root, in which
				// case objectNode stays null and no help is given.
				JSNode targetNode = (JSNode) info.activeNode;
				// 获取scope信息
				JSScope scope = ParseUtil.getScopeAtOffset(info.activeNode, info.activeNode.getStartingOffset());
				// 当前属性在对象中
				JSObjectNode objectNode = null;
				while ((targetNode instanceof JSObjectNode) == false) {
					IParseNode node = targetNode.getParent();
					if (node == null || node instanceof JSParseRootNode) {
						break;
					}
					targetNode = (JSNode) node;
				}
				// 获取到对象属性节点
				objectNode = (JSObjectNode) (targetNode instanceof JSObjectNode ? targetNode : null);
				if (objectNode != null) {
					JSIndexQueryHelper indexHelper = createQueryHelper();
					JSCurrentNodeTypeInferrer advanceInferrer = new JSCurrentNodeTypeInferrer(scope, getProject(), getDocument(), indexHelper, objectNode);
					// The keys of the result are the type names inferred for the literal; each is
					// queried for the active key's name.
					Map<String, List<ValueElement>> results = ParseUtil.getLiteralPropertyType(objectNode, advanceInferrer, project.getIndex(), indexHelper);
					if (!results.isEmpty()) {
						String propName = info.activeNode.getText();
						// A string key uses its string value instead of the node text.
						if (info.activeNode instanceof JSStringNode) {
							JSStringNode strNode = (JSStringNode) info.activeNode;
							propName = strNode.getString();
						}
						Set<String> typeNames = results.keySet();
						for (String typeName : typeNames) {
							Collection<PropertyElement> props = indexHelper.getGlobals(project.getIndex(), project, doc.getFileName(), typeName, propName);
							String url = getPropertyUrl(props);
							if (StringUtil.isNotEmpty(url)) {
								Help result = new Help();
								result.url = url;
								return result;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The URL is read from the version of a user agent whose platform is "url". The first
	 * non-empty one over all properties wins, and null is returned when none has one. Each
	 * examined property's source is printed.
	 */
	protected String getPropertyUrl(Collection<PropertyElement> props) {
		for (PropertyElement prop : props) {
			System.out.println(prop.getSource());
			List<UserAgentElement> userAgents = prop.getUserAgents();
			if (userAgents != null) {
				for (UserAgentElement userAgent : userAgents) {
					if ("url".equals(userAgent.getPlatform())) {
						String url = userAgent.getVersion();
						if (StringUtil.isNotEmpty(url)) {
							return url;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * The helper comes from the project for the current document on each call; callers that need
	 * one shared helper hold on to the returned one.
	 */
	protected JSIndexQueryHelper createQueryHelper() {
		return getProject().getJSIndexQueryHelper(getDocument());
	}
	// 输入特定字符不提供提示框
	protected boolean isValidActivateChars(char activeChar) {
		// Auto-activation is refused on whitespace, ':' and '&'.
		return !Character.isWhitespace(activeChar) && activeChar != ':' && activeChar != '&';
	}
	/**
	 * 获取代码片段类型。
	 */
	public String getSnippetType(LocationType location, String defaultType) {
		// Location types without a case, such as IN_PROPERTY_NAME, IN_THIS and IN_CONSTRUCTOR, map
		// to an empty string; NONE and UNKNOWN map to error.js.
		switch (location) {
		case IN_VARIABLE_NAME: // a.b c
		case IN_ARGUS_VALUE: // funcA(a.b)
		case IN_ASSIGN_VALUE: // a = a.b
		case IN_GLOBAL: // a.b \n c
			return defaultType;
		case IN_OBJECT_LITERAL_PROPERTY: // 位于对象中;
			return "object.property.js";
		case IN_STRING_VALUE: // 位于字符串中
			return "string.js";
		case IN_CLASS_BODY: // 位于类中
			return "class.body.js";
		case IN_VARIABLE_DECLARATION: // 位于变量声明中
			return "variable.declaration.js";
		case IN_PARAMETERS: // 位于函数参数中
			return "parameter.declaration.js";
		case NONE:
		case UNKNOWN:
			return "error.js";
		default:
			return "";
		}
	}

	/**
	 * Returns null when the parse yields no JS root or throws. The one exception passed on is
	 * TimeoutException, which is rethrown; any other exception is dropped.
	 */
	protected JSParseRootNode getAst(TextDocument textDocument, int startOffset, int length) {
		try {
			String source = textDocument.get(startOffset, length);
			if (textDocument.getFileName().endsWith(_jqlSuffix)) { // jql 下修正偏移量
				source = _customSentence + source;
			}
			// startOffset is passed as the base of the source, and for .jql the prepended sentence
			// sits at that base too.
			JSParseState parseState = new JSParseState(source, startOffset, true, true);
			// 是否启用jsx
			parseState.setEnableJsx(!textDocument.getFileName().endsWith(".js"));
			JSParser parser = new JSParser();
			IParseNode ast = parser.parse(parseState).getRootNode();
			if (ast == null || !(ast instanceof JSParseRootNode)) {
				return null;
			}
			return (JSParseRootNode) ast;
		} catch (Exception e) {
			// 会出现没有添加依赖的文件导致出错
			if (e instanceof TimeoutException) {
				throw (TimeoutException) e;
			}
		}
		return null;
	}

	/**
	 * Never returns null. Without a tree, or when the node at the offset is missing or an error
	 * node, the type is UNKNOWN and range stays unset.
	 */
	public LocationInfo getLocation(JSParseRootNode ast, int offset) {
		LocationInfo result = new LocationInfo();
		IParseNode activeAstNode = null;
		if (ast != null) {
			activeAstNode = ast.getNodeAtOffset(offset);
			if (activeAstNode == null) {
				// An offset before or after the tree is clamped to the node at the tree's first or
				// last offset.
				if (offset < ast.getStartingOffset()) {
					activeAstNode = ast.getNodeAtOffset(ast.getStartingOffset());
				} else if (ast.getEndingOffset() < offset) {
					activeAstNode = ast.getNodeAtOffset(ast.getEndingOffset());
				}
			}
			result.activeNode = activeAstNode;
			result.ast = ast;
		}
		if (activeAstNode == null || activeAstNode instanceof JSErrorNode) {
			result.type = LocationType.UNKNOWN;
		} else {
			// The identifier is given offset + 1, which undoes the caller's minus one in
			// computeCompletions.
			JSLocationIdentifier identifier = new JSLocationIdentifier(offset + 1, activeAstNode);
			result.type = identifier.getType();
			result.range = identifier.getReplaceRange();
			// 字符串在这里进行处理
			if (activeAstNode instanceof JSStringNode) {
				result.type = LocationType.IN_STRING_VALUE;
			} else if (activeAstNode instanceof JSNamedImportsNode) {
				// a in import {a}
				result.type = LocationType.IN_IMPORT_VALUE;
			} else if (activeAstNode instanceof JSIdentifierNode) {
				// a in from "a";
				IParseNode parentNode = activeAstNode.getParent();
				while (parentNode != null) {
					if (parentNode instanceof JSImportDeclarationNode) {
						result.type = LocationType.IN_IMPORT_VALUE;
						break;
					}
					parentNode = parentNode.getParent();
				}
			} else if (activeAstNode instanceof JSGetPropertyNode
					&& ((JSGetPropertyNode) activeAstNode).getLeftHandSide() instanceof JSThisNode) {
				IParseNode node = activeAstNode.getParent();
				while (!(node instanceof JSParseRootNode)) {
					if (node instanceof JSObjectNode) {
						JSIndexQueryHelper indexHelper = createQueryHelper();
						JSScope scope = ParseUtil.getScopeAtOffset(result.activeNode, result.activeNode.getStartingOffset());

						JSCurrentNodeTypeInferrer advanceInferrer = new JSCurrentNodeTypeInferrer(scope, getProject(), getDocument(), indexHelper, (JSObjectNode) node);
						Map<String, List<ValueElement>> results = ParseUtil.getLiteralPropertyType((JSObjectNode) node, advanceInferrer, getProject().getIndex(), indexHelper);
						Set<String> typeNames = results.keySet();
						for (String typeName : typeNames) {
							if (typeName.equals(_componentOptions)) {
								result.context = "Vue";
								break;
							}
						}
					}
					node = node.getParent();
				}
			}
		}
		return result;
	}

	/**
	 * 根据词法信息返回偏移量位置信息。
	 * 
	 * @param textDocument 文本信息。
	 * @param location     ast位置信息。
	 * @param option       代码提示选项。
	 * @return location信息。
	 */
	protected LocationInfo getLocationByLexeme(TextDocument textDocument, LocationInfo location, Options option) {
		// Two phases: when no lexeme contains the caret, the nearest earlier lexeme either decides
		// the type at once or is adopted as the caret's lexeme. Then the lexeme at the index and
		// its predecessor decide the type.
		AssistHelper.checkState();
		int offset = option.offset;
		ILexemeProvider<JSTokenType> lexemeProvider = createLexemeProvider(textDocument, location, option);
		LocationInfo result = location;

		// A negative index means that no lexeme covers the offset, as with a caret after a space.
		int index = lexemeProvider.getLexemeIndex(offset);

		if (index < 0) { // 分析
			int candidateIndex = lexemeProvider.getLexemeFloorIndex(offset);
			Lexeme<JSTokenType> lexeme = lexemeProvider.getLexeme(candidateIndex);

			// 处理.情况
			if (lexeme != null) {
				// A lexeme ending exactly at the caret, or a new or var keyword, is adopted as the
				// caret's lexeme. A dot or an equals sign decides the type immediately, as in a. |
				// or a = |.
				if (lexeme.getEndingOffset() == offset) {
					index = candidateIndex;
				} else if (lexeme.getType() == JSTokenType.NEW) {
					index = candidateIndex;
				} else if (lexeme.getType() == JSTokenType.VAR) {
					index = candidateIndex;
				} else if (lexeme.getType() == JSTokenType.DOT) {
					result.type = LocationType.IN_PROPERTY_NAME;
					return result;
				} else if (lexeme.getType() == JSTokenType.EQUAL) {
					result.type = LocationType.IN_ASSIGN_VALUE;
					return result;
				} else if (lexeme.getType() == JSTokenType.IDENTIFIER) {
					try {
						String prefix = lexeme.getText();
						if (StringUtil.isEmpty(prefix)) {
							result.type = LocationType.UNKNOWN;
							return result;
						}
						// 处理类体中的代码提示
						JSTokenType[][] matchrules = { new JSTokenType[] { JSTokenType.CLASS, JSTokenType.IDENTIFIER, JSTokenType.LCURLY }, new JSTokenType[] { JSTokenType.RCURLY, JSTokenType.COMMA } };
						for (JSTokenType[] rules : matchrules) {
							Lexeme<JSTokenType> temp = lexeme;
							List<JSTokenType> ruleList = Arrays.asList(rules);
							Collections.reverse(ruleList);
							boolean matched = true;
							for (JSTokenType type : ruleList) {
								temp = lexemeProvider.getPreviousLexeme(temp.getStartingOffset());
								if (temp == null || temp.getType() != type) {
									matched = false;
									break;
								}
							}
							if (matched) {
								result.type = LocationType.IN_CLASS_BODY;
								return result;
							}
						}
						// After export, or after import or import Foo, the identifier is treated
						// as global. For export and import Foo the replace range is set to the
						// identifier. A name right after function gets NONE, which offers no
						// variable completions.
						Lexeme<JSTokenType> prev = lexemeProvider.getPreviousLexeme(lexeme.getStartingOffset());
						if (prev != null) {
							// export 类的属性
							if (prev.getType() == JSTokenType.EXPORT) {
								result.range = new Range(lexeme.getStartingOffset(), lexeme.getEndingOffset());
								result.type = LocationType.IN_GLOBAL;
								return result;
							} else if (prev.getType() == JSTokenType.IMPORT) { // import $ form "jquery"
								result.type = LocationType.IN_GLOBAL;
								return result;
							} else if (prev.getType() == JSTokenType.IDENTIFIER) {
								prev = lexemeProvider.getPreviousLexeme(prev.getStartingOffset());
								if (prev != null && prev.getType() == JSTokenType.IMPORT) {// import Foo
									result.range = new Range(lexeme.getStartingOffset(), lexeme.getEndingOffset());
									result.type = LocationType.IN_GLOBAL;
									return result;
								}
							} else if (prev.getType() == JSTokenType.FUNCTION) {// 函数名称
								result.type = LocationType.NONE;
								return result;
							}
						}
					} catch (Exception e) {
						// A failure while scanning is printed, and the method falls through with
						// index still negative.
						e.printStackTrace();
					}

				}
			}
		}
		// Example: in a.b with the caret in b, the previous lexeme is the dot, so the type is
		// IN_PROPERTY_NAME; after new it is IN_CONSTRUCTOR, and after var it is
		// IN_VARIABLE_DECLARATION.
		if (index >= 0) {
			Lexeme<JSTokenType> lexeme = lexemeProvider.getLexeme(index);
			switch (lexeme.getType()) {
			case IDENTIFIER:
				if (index > 0) {
					Lexeme<JSTokenType> previousLexeme = lexemeProvider.getLexeme(index - 1);
					switch (previousLexeme.getType()) {
					case DOT:
						result.type = LocationType.IN_PROPERTY_NAME;
						break;
					case NEW:
						result.type = LocationType.IN_CONSTRUCTOR;
						break;
					case VAR:
						result.type = LocationType.IN_VARIABLE_DECLARATION;
						break;
					default:
						result.type = LocationType.IN_VARIABLE_NAME;
						break;
					}
				} else {
					result.type = LocationType.IN_VARIABLE_NAME;
				}
				break;
			case DOT:
				result.type = LocationType.IN_PROPERTY_NAME;
				break;
			case NEW:
				result.type = LocationType.IN_CONSTRUCTOR;
				break;
			case VAR:
				result.type = LocationType.IN_VARIABLE_DECLARATION;
				break;
			case SEMICOLON:
				// A semicolon right after an identifier, as in a;, gives a global position; after
				// anything else the type is left unchanged.
				if (index > 0) {
					Lexeme<JSTokenType> previousLexeme = lexemeProvider.getLexeme(index - 1);
					switch (previousLexeme.getType()) {
					case IDENTIFIER:
						result.type = LocationType.IN_GLOBAL;
						break;
					default:
						break;
					}
				}
				break;
			case LPAREN: // (|)
				// With the caret right after an opening parenthesis, the type becomes global only
				// when a previous lexeme exists and is not an identifier. So if(| becomes
				// IN_GLOBAL, while foo(| keeps its earlier type.
				if (offset == lexeme.getEndingOffset()) { // (|)
					Lexeme<JSTokenType> previousLexeme = lexemeProvider.getLexeme(index - 1);
					if (!(previousLexeme == null || previousLexeme.getType() == JSTokenType.IDENTIFIER)) {
						result.type = LocationType.IN_GLOBAL;
					}
				}
				break;
			case RPAREN: // (|)
				// With the caret at a closing parenthesis, any previous lexeme makes the position
				// global. After an identifier or in, as in for(a|) or for(let i in |), the replace
				// range becomes that lexeme.
				if (offset == lexeme.getStartingOffset()) { // (|)
					Lexeme<JSTokenType> previousLexeme = lexemeProvider.getLexeme(index - 1);
					if (previousLexeme != null) {
						switch (previousLexeme.getType()) {
						case IDENTIFIER: // for(a|)
						case IN: // for(let i in |)
							result.range = new Range(previousLexeme.getStartingOffset(),
									previousLexeme.getEndingOffset());
							break;
						default:
							break;
						}
						result.type = LocationType.IN_GLOBAL;
					}
				}
				break;
			default:
				break;
			}
		} else if (lexemeProvider.size() == 0) {
			result.type = LocationType.IN_GLOBAL;
			result.range = new Range(offset, offset - 1);
		}
		return result;
	}

	/**
	 * 创建词法信息。
	 * 
	 * @param textDocument 文本信息。
	 * @param location     ast位置信息。
	 * @param option       代码提示选项。
	 * @return 词法信息。
	 */
	private ILexemeProvider<JSTokenType> createLexemeProvider(TextDocument textDocument, LocationInfo location,
			Options option) {
		// A positive range_start limits scanning to the requested range. Otherwise the location's
		// statement is scanned when it has one, and the document at the caret offset when it does
		// not. A range_start of 0 therefore never uses the requested range.
		int offset = option.offset;
		Scanner scanner = new JSFlexScanner();
		ILexemeProvider<JSTokenType> result;
		if (option.range_start > 0) {
			result = new JSFlexLexemeProvider(getJFaceDocument(),
					new Range(option.range_start, option.range_start + option.range_length), scanner);
		} else {
			if (location.statement != null) {
				result = new JSFlexLexemeProvider(getJFaceDocument(), location.statement, scanner);
			} else {
				result = new JSFlexLexemeProvider(getJFaceDocument(), offset, scanner);
			}
		}
		return result;
	}

	/**
	 * Event requests get exactly the completion proposals, with no separate handling.
	 */
	public ICompletionProposal[] computeEvents(Options option) {
		return this.computeCompletions(option);
	}
}
