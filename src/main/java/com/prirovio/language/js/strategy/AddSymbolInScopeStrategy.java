/*
 * Proposes the variables visible at the cursor by walking from the innermost scope at the offset
 * out toward the global scope and adding one completion per local symbol name. Full symbol
 * inference is used until the time budget runs out; after that, a cheaper per-value inference
 * takes over. When the file has import declarations, import-provided entries are added first and
 * the cheaper path is used throughout. Offsets inside a nested scope also get an `arguments`
 * entry. For workspace files, the global scope is only walked when fIncludeGlobalSymbol is set.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.util.TimeLogUtils;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSSimpleNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class AddSymbolInScopeStrategy extends CommonStrategy {
	/**
	 * Budget in milliseconds, counted from before the import handling, so time spent on imports
	 * also uses it up.
	 */
	public static final long MAX_SYMBOL_IN_SCOPE_COST_TIME = 100L;

	public AddSymbolInScopeStrategy() {
	}

	/**
	 * Only matters for workspace files; non-workspace files always include the global scope.
	 */
	private boolean fIncludeGlobalSymbol = false;

	public AddSymbolInScopeStrategy(boolean includeGlobalSymbol) {
		fIncludeGlobalSymbol = includeGlobalSymbol;
	}

	private void addFnArgsSymbol(Collection<ICompletionProposal> result, final int offset) {
		result.add(createCompletion("arguments", "arguments object", "object", Completion.Type.ATTRIBUTE, -1));
	}

	/**
	 * Only direct children of the root node are checked, so a nested import declaration is not
	 * detected.
	 */
	private boolean hasImportModule(IParseNode root) {
		IParseRootNode rootNode = (IParseRootNode) root.getRootNode();
		for (IParseNode child : rootNode) {
			if (child instanceof JSImportDeclarationNode) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location,
			final int offset) {
		AssistHelper.checkState();
		if (location.activeNode == null) {
			return;
		}

		TimeLogUtils log = TimeLogUtils.getTimeLog();
		JSScope globalScope = ParseUtil.getGlobalScope(location.activeNode);
		log.logTaskCostTime("建立符号表", true);
		if (globalScope == null) {
			return;
		}

		JSScope localScope = globalScope.getScopeAtOffset(offset);
		// A differing scope means the offset lies inside a nested scope rather than at top level.
		if (localScope != globalScope) {
			// 当前节点不在一级域里，则增加函数参数的提示
			addFnArgsSymbol(result, offset);
		}

		boolean isWorkspaceFile = !getProject().isNull();

		TimeLogUtils queryTimeLog = TimeLogUtils.getTimeLog();
		long startTime = System.currentTimeMillis();
		// Once cleared, this flag stays cleared for every remaining symbol in every outer scope.
		boolean inferrerPropertyType = true;
		IParseNode root = location.activeNode.getRootNode();

		boolean hasImportModule = hasImportModule(root);
		if (hasImportModule) {
			// 先检查是否有引入其他包,收集Import
			for (IParseNode child : root.getChildren()) {
				if (child instanceof JSImportDeclarationNode) {
					// Each import declaration is handled separately, and each receives the global
					// scope's symbol names.
					List<String> symbols = globalScope.getLocalSymbolNames();
					addPropertyFromImport(globalScope, getProject(), getDocument(), offset, child, result, symbols);
				}
			}
		}
		// AST作用域节点比实际域多，判断当前节点类型
		while (localScope != null && (!isWorkspaceFile || fIncludeGlobalSymbol || (localScope != globalScope))) {
			if (hasImportModule && localScope == globalScope) {
				// has imported module, use local scope to infer var type
				localScope = globalScope;
			}

			List<String> symbols = localScope.getLocalSymbolNames();
			JSAssistSymbolTypeInferrer inferrer = new JSAssistSymbolTypeInferrer(localScope, getProject(), getDocument(), false);
			JSSimpleNodeTypeInferrer simpleInferrer = new JSSimpleNodeTypeInferrer(localScope, getProject(), getDocument());

			// 添加局部变量名
			for (String symbol : symbols) {
				AssistHelper.checkState();

				// For example, if 120 ms have passed when the 40th symbol is reached, that symbol
				// and every later one take the cheaper path.
				long timeGap = System.currentTimeMillis() - startTime;
				if (inferrerPropertyType  && timeGap > MAX_SYMBOL_IN_SCOPE_COST_TIME ) {
					inferrerPropertyType = false;
				}

				// Full inference gives priority 9999, and a symbol it cannot resolve produces no
				// proposal at all.
				if (inferrerPropertyType && !hasImportModule) {
					PropertyElement prop = inferrer.getSymbolPropertyElement(symbol);
					if (prop != null) {
						result.add(createCompletion(prop, 9999));
					}
					continue;
				}

				// The cheaper path always yields a proposal at priority 999. The first function
				// value becomes a documented FunctionElement; otherwise the simple types of all
				// values are applied as signatures.
				JSPropertyCollection property = inferrer.getSymbolProperty(localScope.getObject(), symbol);
				PropertyElement prop = null;
				Set<String> typeNames = new HashSet<String>();
				for (JSNode value : property.getValues()) {
					if (value instanceof JSFunctionNode) {
						prop = new FunctionElement();

						DocumentationBlock block = value.getDocumentation();
						if (block != null) {

							JSTypeUtil.applyDocumentation((FunctionElement) prop, value, block);
						}

						// Stopping at the first function discards any type names collected from
						// earlier non-function values.
						break;
					} else {
						List<String> valueTypeNames = simpleInferrer.getTypes(value);
						typeNames.addAll(valueTypeNames);
					}
				}

				if (prop == null) {
					prop = new PropertyElement();

					for (String typeName : typeNames) {
						JSTypeUtil.applySignature(prop, typeName);
					}

				}
				prop.setName(symbol);
				result.add(createCompletion(prop, 999));
			}

			localScope = localScope.getParentScope();
		}
		queryTimeLog.logTaskCostTime("查询变量类型", true);
	}

}
