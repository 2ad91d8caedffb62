/*
 * Resolves a JavaScript expression to the AST nodes a hyperlink on it should jump to, and collects
 * them in a map from file location to target nodes. A caller builds the walker with the project,
 * the URI of the file being walked, the index and that file's global scope, then visits an
 * expression and reads getTargetNodes. Each visit method handles one node kind and mostly hands
 * sub-expressions to fresh child walkers with the same settings, merging their maps into its own.
 * Property accesses are narrowed by findTargetNode, and identifiers without a usable scope entry
 * fall back to processReferences, which searches other scripts loaded by the same HTML pages. The
 * singleIdentifier flag is copied into each child and decides whether identifiers stop at their
 * declared values or are followed through them.
 */
package com.prirovio.language.js;

import beaver.Symbol;

import com.prirovio.language.Project;
import com.prirovio.language.html.VuePage;

import io.dcloud.core.IFilter;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.common.index.IReferIndexQueryHelper;
import io.dcloud.editor.common.resolver.IPathResolver;
import io.dcloud.editor.common.resolver.URIResolver;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.ThisAssignmentCollector;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.inferencing.JSObjectPropertiesCollector;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSClassExtendsNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSConditionalNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetElementNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;
import io.dcloud.editor.js.parsing.ast.JSVarNode;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParseResult;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseNodeAttribute;
import io.dcloud.parsing.ast.IParseRootNode;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

/**
 * Instances only ever add to targets and never clear them, so each expression needs a fresh
 * walker. That is why every recursive step constructs a new instance instead of reusing this one.
 */
public class JSNodeHyperlinkInferrer extends JSTreeWalker {
	/**
	 * Results keyed by location string, usually a script URI, but for inline HTML scripts found by
	 * processReferences it is the HTML file's URI. LinkedHashMap keeps locations in the order they
	 * were first found.
	 */
	private Map<String, List<JSNode>> targets = new LinkedHashMap<String, List<JSNode>>();
	/**
	 * Scope tree of the file at _location. Offsets of visited identifiers are looked up in it to
	 * find their innermost scope, so visited nodes are expected to come from this same file.
	 */
	private JSScope globalScope = null;
	private Project _project = null;
	private URI _location = null;
	private Index _index = null;
	/**
	 * When true, an identifier resolves to its recorded declaration values as they are, without
	 * walking into them; when false, each value is resolved further, for example through calls and
	 * constructors.
	 */
	private boolean singleIdentifier = false;
	public JSNodeHyperlinkInferrer(Project project,URI location,Index index,JSScope globalScope)
	{
		this.globalScope = globalScope;
		_index = index;
		_location = location;
		_project = project;
	}
	public boolean isSingleIdentifier() {
		return singleIdentifier;
	}

	public void setSingleIdentifier(boolean singleIdentifier) {
		this.singleIdentifier = singleIdentifier;
	}
	/**
	 * Searches each already-resolved target for a member named symbol and records matches under
	 * that target's own location key. The kind of target decides how the member is found. For
	 * example, with `o.name` where `o` resolved to `{name: f}`, the OBJECT case records `f`.
	 */
	private void findTargetNode(final String symbol, Map<String, List<JSNode>> targetNodes, URI uri,JSScope scope)
	{
		 if(CollectionsUtil.isEmpty(targetNodes))
			 return;
		 for(Map.Entry<String, List<JSNode>> entry:targetNodes.entrySet())
		 {

			 for(JSNode target:entry.getValue())
			 {
				 switch(target.getNodeType())
				 {
				 // An identifier target is resolved again inside its own file, using the entry's
				 // location and that file's globals. The search then recurses on whatever it
				 // resolves to. A location that is not a valid URI only skips this target.
				 case JSNodeTypes.IDENTIFIER:
					{
						JSIdentifierNode identifierNode = (JSIdentifierNode)target;
						JSParseRootNode rootNode = (JSParseRootNode)identifierNode.getRootNode();
						JSScope targetGlobalScope = rootNode.getGlobals();
						try {
							URI targetUri = new URI(entry.getKey());
							JSNodeHyperlinkInferrer identifierlinkInferrer = new JSNodeHyperlinkInferrer(_project,targetUri,_index,targetGlobalScope);
							identifierlinkInferrer.setSingleIdentifier(isSingleIdentifier());
							identifierlinkInferrer.visit(identifierNode);
							Map<String, List<JSNode>> targets = identifierlinkInferrer.getTargetNodes();
							findTargetNode(symbol,targets,targetUri,targetGlobalScope);
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
						}
					}
					break;
				// Matches declarations in a `var` statement whose identifier text equals symbol,
				// and records the identifier node itself. A statement with no declarations moves
				// straight on to the next target.
				case JSNodeTypes.VAR:{
					JSVarNode varNode = (JSVarNode)target;
					IParseNode[] declarNodes = varNode.getDeclarations();
					if(declarNodes == null)
						continue;
					for(IParseNode child:declarNodes)
					{
						if( child instanceof JSDeclarationNode)
						{
							JSDeclarationNode declarNode = (JSDeclarationNode)child;
							if(symbol.equals(declarNode.getIdentifier().getText()))
							{
								addTargetNode(entry.getKey(),declarNode.getIdentifier());
							}
						}
					}
				}
				break;
				// Treats the function as a constructor and looks for `this.symbol = value`
				// assignments in its body, recording the assigned value. For `function P(){
				// this.age = 3; }` and symbol age, the node `3` is recorded.
				case JSNodeTypes.FUNCTION:{
					JSFunctionNode funcNode = (JSFunctionNode)target;
					ThisAssignmentCollector thisAssignmentCollector = new ThisAssignmentCollector();
					thisAssignmentCollector.visit(funcNode.getBody());
					List<JSAssignmentNode> assginNodes = thisAssignmentCollector.getAssignments();
					for (JSAssignmentNode assginNode : assginNodes) {
						JSGetPropertyNode getNode = (JSGetPropertyNode)assginNode.getLeftHandSide();
						if (symbol.equals(getNode.getRightHandSide().getText())) {
							addTargetNode(entry.getKey(),assginNode.getRightHandSide());
						}
					}
				}
				break;
				// Only `new Vue(...)` targets are searched; their options map, keyed by option
				// name, supplies the member.
				case JSNodeTypes.CONSTRUCT:{
					JSConstructNode cNode = (JSConstructNode)target;
					if ("Vue".equals(cNode.getExpression().getText())) {
						Map<String, JSNode> options = VuePage.getVueOptions(cNode);
						// This break leaves the switch, not the loop, so processing continues with
						// the next target.
						if (! CollectionsUtil.isNotEmpty(options))
							break;
						if(options.containsKey(symbol))
						{
							addTargetNode(entry.getKey(),options.get(symbol));
						}
					}
				}
				break;
				// A symbol the object does not define yields null here, and addTargetNode ignores
				// null, so nothing is recorded.
				case JSNodeTypes.OBJECT:{
					JSObjectPropertiesCollector propertiesCollector = new JSObjectPropertiesCollector();
					propertiesCollector.visit(target);
					Map<String, JSNode> properties = propertiesCollector.getProperties();
					JSNode value = properties.get(symbol);
					addTargetNode(entry.getKey(),value);
				}
				break;
				// The Vue options are read from the export's whole file root rather than from the
				// export node alone.
				case JSNodeTypes.EXPORT:{
					JSExportDeclarationNode exportNode = (JSExportDeclarationNode)target;
					Map<String, JSNode> options = VuePage.getVueOptions((JSParseRootNode) exportNode.getRootNode());
					if (! CollectionsUtil.isNotEmpty(options))
						break;
					if(options.containsKey(symbol))
					{
						addTargetNode(entry.getKey(),options.get(symbol));
					}
				}
				break;
				// Method targets, such as those added by visit(JSClassNode), match on the method's
				// own name, and the method node itself is recorded.
				case JSNodeTypes.METHOD:
				{
					JSMethodNode methodNode = (JSMethodNode)target;
					if(symbol.equals(methodNode.getName().getText()))
					{
						addTargetNode(entry.getKey(),methodNode);
					}
				}
				break;
				}
			 }

		 }
	}
	/**
	 * Resolves `a.b` in two ways whose results accumulate. First a child walker resolves `a`, and
	 * findTargetNode searches those targets for `b`. Then, when `a` is a plain identifier, its
	 * scope entry's property collection supplies values assigned to `a.b` in this file. If no
	 * scope covers the offset of `a`, only the first way contributes.
	 */
	@Override
	public void visit(JSGetPropertyNode node)
	{
		JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,_location,_index, globalScope);
		hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
		hyperlinkInferrer.visit(node.getLeftHandSide());
		Map<String, List<JSNode>> _targets = hyperlinkInferrer.getTargetNodes();
		// The member name is the text of the right side, for example "b" in `a.b`.
		final String  symbol = node.getRightHandSide().getText();
		findTargetNode(symbol,_targets,_location,globalScope);
		if (node.getLeftHandSide() instanceof JSIdentifierNode){
			JSIdentifierNode leftNode = (JSIdentifierNode) node.getLeftHandSide();
			JSScope localScope = globalScope.getScopeAtOffset(leftNode.getStartingOffset());
			if(localScope != null)
			{
				JSPropertyCollection property = localScope.getSymbol(leftNode.getText());
				if(property != null && property.hasProperty(symbol))
				{
					JSPropertyCollection child = property.getProperty(symbol);
					addTargetNodes(_location.toString(), child.getValues());
				}
			}
		}
	}
	/**
	 * Merges another walker's whole result map into this one, location by location.
	 */
	private void addTargetNodes(Map<String, List<JSNode>> _targets) {
		for(Map.Entry<String, List<JSNode>> entry:_targets.entrySet())
		{
			addTargetNodes(entry.getKey(),entry.getValue());
		}
	}
	/**
	 * Appends to an existing list for the location; otherwise the caller's list object itself
	 * becomes the stored value, so later addTargetNode calls for that location append to that same
	 * list. Empty lists and empty locations are ignored.
	 */
	private void addTargetNodes(String location,List<JSNode> _targets)
	{
		if(CollectionsUtil.isEmpty(_targets))
			return;
		if(StringUtil.isNotEmpty(location))
		{
			if(targets.containsKey(location))
			{
				targets.get(location).addAll(_targets);
			}
			else{
				targets.put(location, _targets);
			}
		}

	}
	/**
	 * Ignores null targets and empty locations, and creates the list for a location on its first
	 * use.
	 */
	private void addTargetNode(String location,JSNode _target)
	{
		if(_target == null || StringUtil.isEmpty(location))
			return;
		if(targets.containsKey(location))
		{
			targets.get(location).add(_target);
		}
		else{
			List<JSNode> _targets = new ArrayList<JSNode>();
			_targets.add(_target);
			targets.put(location, _targets);
		}
	}
	/**
	 * For `c ? x : y`, both branches are possible values, so each one is resolved by its own child
	 * walker and both results are merged. The condition itself is not walked.
	 */
	@Override
	public void visit(JSConditionalNode node) {
		IParseNode trueNode = node.getTrueExpression();
		if(trueNode != null && trueNode instanceof JSNode)
		{
			JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,_location,_index, globalScope);
			hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
			hyperlinkInferrer.visit((JSNode) trueNode);
			addTargetNodes(hyperlinkInferrer.getTargetNodes());
		}
		IParseNode falseNode = node.getFalseExpression();
		if(falseNode != null && falseNode instanceof JSNode)
		{
			JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,_location,_index, globalScope);
			hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
			hyperlinkInferrer.visit((JSNode) falseNode);
			addTargetNodes(hyperlinkInferrer.getTargetNodes());
		}
	}

	/**
	 * Handles three shapes: `new Vue({...})` yields its options object, `new Proxy(t, h)` yields
	 * whatever `t` resolves to, and any other `new F()` yields whatever `F` resolves to.
	 */
	@Override
	public void visit(JSConstructNode node) {
		IParseNode exprNode = node.getExpression();
		if ("Vue".equals(exprNode.getText())) {
			Map<String, JSObjectNode> options = VuePage.getVueInstanceOptions(node, false);
			if(options.isEmpty()){
				return;
			}
			// When several option objects are returned, only the first in the map's iteration
			// order is used.
			JSObjectNode option = options.entrySet().iterator().next().getValue();
			Map<String, JSNode> properties = option.getProperties();
			// Adds a synthetic `$data` pair that shares the `data` value node, so a `$data` member
			// lookup on this object can reach the data. Its key reuses the offsets of the `data`
			// key name so that a link lands on `data`. The `$data` check keeps a second pair from
			// being added once one is present.
			if (properties.containsKey("data") && !properties.containsKey("$data")) {
				JSNode dataValue = properties.get("data");
				JSNameValuePairNode _data = (JSNameValuePairNode) dataValue.getParent();

				Symbol symbol = new Symbol((short) 1,_data.getName().getStartingOffset(), _data.getName().getEndingOffset(), "$data");
				JSIdentifierNode key = new JSIdentifierNode(symbol);
				option.addChild(new JSNameValuePairNode(key,new Symbol(":"),properties.get("data")));
			}
			
			addTargetNode(_location.toString(), option);
		} else if ("Proxy".equals(exprNode.getText())) {
			IParseNode args = node.getArguments();
			if (args != null && args.getChildCount() > 0) {
				JSNode proxyNode = (JSNode) args.getFirstChild();
				JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project, _location, _index, globalScope);
				hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
				hyperlinkInferrer.visit(proxyNode);
				addTargetNodes(hyperlinkInferrer.getTargetNodes());
			}
		} else if (exprNode instanceof JSNode) {
			JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project, _location, _index, globalScope);
			hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
			hyperlinkInferrer.visit((JSNode) exprNode);
			addTargetNodes(hyperlinkInferrer.getTargetNodes());
		}

	}

	/**
	 * The function node itself is the target; its body is not walked here.
	 */
	@Override
	public void visit(JSFunctionNode node) {
		addTargetNode(_location.toString(), node);

	}

	/**
	 * Records every method so that findTargetNode's METHOD case can match a member name. Targets
	 * of the superclass expression are merged as well, so members inherited from it can be found
	 * too.
	 */
	@Override
	public void visit(JSClassNode node) {
		for (JSMethodNode method : node.getMethods()) {
			addTargetNode(_location.toString(), method);
		}
		if (node.getExtendsNode() != null) {
			JSClassExtendsNode extendsNode = node.getExtendsNode();
			JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,_location,_index, globalScope);
			hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
			hyperlinkInferrer.visit(extendsNode.getExtends());
			addTargetNodes(hyperlinkInferrer.getTargetNodes());
		}
	}

	@Override
	public void visit(JSGetElementNode node) {
		super.visit(node);
	}

	/**
	 * Resolves a call to what the call returns, except for CommonJS `require`, which resolves to
	 * the required module's exports.
	 */
	@Override
	public void visit(final JSInvokeNode node) {
		IParseNode ivkExprNode = node.getExpression();
		boolean processed = false;
		if (ivkExprNode instanceof JSIdentifierNode) {
			String text = ivkExprNode.getText();
			if ("require".equals(text)) {
				// common js require express
				processed = true;
				JSArgumentsNode args = (JSArgumentsNode) node.getArguments();
				IParseNode[] children = args.getChildren();
				if (children != null && children.length == 1) {
					IParseNode arg = children[0];
					if (arg instanceof JSStringNode) {
						JSStringNode string = (JSStringNode) arg;
						String importModule = string.getString();
						IPathResolver resolver = new URIResolver(_location);
						// A module name without the extension gets ".js" added before it is
						// resolved against the current file's URI; for example `require('./util')`
						// looks up `./util.js`.
						if (!importModule.endsWith(".js")) {
							importModule += ".js";
						}
						URI resolved = resolver.resolveURI(importModule);
						if (resolved != null) {
							List<IParseNode> objects = ParseUtil.getExportObjects(resolved);
							if (!objects.isEmpty()) {
								for (IParseNode child : objects) {
									// Each exported object is keyed by the module's URI, so later
									// lookups on these targets run in that file.
									addTargetNode(resolved.toString(),(JSNode)child);
								}
							}
						}
					}
				}
			}
		}
		// Resolves the callee, and for each function it resolves to, resolves every return
		// expression with a new walker. For example, `make().x` with `function make(){ return {x:
		// 1}; }` yields the object literal. Callee targets that are not functions contribute
		// nothing.
		if (!processed && ivkExprNode instanceof JSNode) {
			JSNodeHyperlinkInferrer linkInferrer = new JSNodeHyperlinkInferrer(_project, _location, _index, globalScope);
			linkInferrer.setSingleIdentifier(isSingleIdentifier());
			linkInferrer.visit((JSNode)ivkExprNode);
			Map<String, List<JSNode>> _targets = linkInferrer.getTargetNodes();
			if(CollectionsUtil.isEmpty(_targets))
				return;
			for(Map.Entry<String, List<JSNode>> entry:_targets.entrySet())
			{
				for(JSNode target:entry.getValue())
				{
					if(target instanceof JSFunctionNode)
					{
						JSFunctionNode targetFuncNode = (JSFunctionNode)target;
						List<JSReturnNode> returnNodes = targetFuncNode.getReturnNodes();
						if(CollectionsUtil.isEmpty(returnNodes))
							continue;
						for(JSReturnNode returnNode:returnNodes)
						{
							JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,_location,_index, globalScope);
							hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
							hyperlinkInferrer.visit(returnNode.getExpression());
							addTargetNodes(hyperlinkInferrer.getTargetNodes());
						}
					}
				}
			}
		}
	}

	/**
	 * An object literal is its own target; findTargetNode later searches its properties.
	 */
	@Override
	public void visit(JSObjectNode node) {
		addTargetNode(_location.toString(), node);
	}

	@Override
	public void visit(JSImportDeclarationNode importDeclarNode) {
		// The import's module path is resolved against the project and current file with ".js" as
		// the default extension; each exported object is then recorded under the module's URI.
		URI modulePath = ParseUtil.getImportModule(_project.getURI(), _location, importDeclarNode, ".js");
		if (modulePath != null) {
			List<IParseNode> objects = ParseUtil.getExportObjects(modulePath);
			if (!objects.isEmpty()) {
				for (IParseNode child : objects) {
					addTargetNode(modulePath.toString(),(JSNode)child);
				}
			}
		}
	}

	@Override
	public void visit(JSThisNode node) {
		// In .vue and .nvue files, `this` resolves to the nearest enclosing export declaration,
		// which is the component's exported options. If there is none, nothing is recorded and the
		// base walker is not called.
		if(_location != null && (_location.toString().endsWith(".vue") || _location.toString().endsWith(".nvue")))
		{
			IParseNode parent = node;
			do
			{
				if(parent instanceof JSExportDeclarationNode)
				{
					addTargetNode(_location.toString(),(JSExportDeclarationNode)parent);
					break;
				}
				parent = parent.getParent();
			}while(parent != null);
		}
		else if (ParseUtil.getVueInstance(node) != null) {
			// Outside component files, `this` inside a Vue instance resolves to that instance;
			// otherwise the base walker handles the node.
			addTargetNode(_location.toString(), ParseUtil.getVueInstance(node));
		} else {
			super.visit(node);
		}
	}

	@Override
	public void visit(JSIdentifierNode node) {
		// Falls back to the global scope when no inner scope covers the identifier's offset.
		JSScope localScope = globalScope.getScopeAtOffset(node.getStartingOffset());
		if (localScope == null) {
			localScope = globalScope;
		}
		JSPropertyCollection properties = localScope.getSymbol(node.getText());
		// In single mode, the declared values are returned as they are, and only an identifier
		// with no values searches other scripts.
		if (isSingleIdentifier()) {
			if (properties != null && CollectionsUtil.isNotEmpty(properties.getValues())) {
				addTargetNodes(_location.toString(), properties.getValues());
			} else {
				processReferences(node);
			}
		} else {
			if (properties == null) {
				processReferences(node);
			} else {
				// direct or property.
				if (CollectionsUtil.isNotEmpty(properties.getValues())) {
					// The visited flag is stored on the shared scope entry, so a second visit of
					// the same symbol, directly or through recursion, returns at once. This stops
					// cycles such as `var a = b; var b = a;` from recursing forever.
					if (properties.isVisited()) {
						return;
					}
					properties.setVisited(true);
					for (JSNode value : properties.getValues()) {
						// A value whose parent is a parameter list is treated as a possible
						// `v-for` item variable.
						if(value != null && value.getParent() instanceof JSParametersNode) {
							// v-for item parameter: resolve to the first element of the iterated list
							JSParametersNode paramsNode = (JSParametersNode) value.getParent();
							if(paramsNode.getParent() instanceof JSVueForNode) {
								JSVueForNode forNode = (JSVueForNode) paramsNode.getParent();
								JSNode list = forNode.getList();
								if(list != null) {
									JSNodeHyperlinkInferrer infer = new JSNodeHyperlinkInferrer(_project, _location, _index, globalScope);
									// A bare identifier list is resolved in single mode so its
									// declared value, such as an array literal, is returned as it
									// is. For `v-for="item in items"` with `items = [{a: 1}, {a:
									// 2}]`, `item` then links to `{a: 1}`.
									infer.setSingleIdentifier(list instanceof JSIdentifierNode);
									infer.visit(list);
									Map<String, List<JSNode>> targetNodes = infer.getTargetNodes();
									for(Map.Entry<String, List<JSNode>> entry : targetNodes.entrySet()) {
										String location = entry.getKey();
										List<JSNode> values = entry.getValue();
										if(!values.isEmpty()) {
											for(JSNode valNode : values) {
												if(valNode instanceof JSArrayNode) {
													JSArrayNode arrNode = (JSArrayNode) valNode;
													if(!arrNode.isEmpty()) {
														addTargetNode(location, (JSNode) arrNode.getFirstChild());
													}
												}
											}
										}
									}
								}
							}
						}else {
							// Any other value is resolved further, so an alias like `var x = y`
							// reaches whatever `y` resolves to.
							JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,_location,_index, globalScope);
							hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
							hyperlinkInferrer.visit(value);
							addTargetNodes(hyperlinkInferrer.getTargetNodes());
						}

					}
					// Values recorded under `prototype`, as in `Foo.prototype = {...}`, are
					// resolved too and guarded by their own visited flag.
					if (properties.hasProperty("prototype")) {
						JSPropertyCollection protoProps = properties.getProperty("prototype");
						if (protoProps.isVisited()) {
							return;
						}
						protoProps.setVisited(true);
						for (JSNode value : protoProps.getValues()) {
							JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,_location,_index, globalScope);
							hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
							hyperlinkInferrer.visit(value);
							addTargetNodes(hyperlinkInferrer.getTargetNodes());
						}
					}
				} else {
					processReferences(node);
				}
			}
		}
	}

	/**
	 * Resolves an identifier that this file does not define by searching the global scopes of
	 * other scripts loaded by the same HTML pages. These include inline scripts in those pages and
	 * sibling script files. Matches are gathered into a map from relative path to parsed roots,
	 * and each root that defines the symbol contributes its values.
	 */
	protected void processReferences(final JSIdentifierNode node) {
		final Project currentProject = _project;
		if (currentProject == null) {
			return;
		}
		IReferIndexQueryHelper referQueryHelper = HTMLIndexQueryHelper.createIndexHelper(_project,null);

		Map<String, Set<String>> references = new HashMap<String, Set<String>>();
		// An HTML file is listed as referenced by itself, so the inline scripts in its own page
		// are searched as well.
		if(_location.toString().endsWith(".html")) {
			Set<String> refValues = new HashSet<String>();
			refValues.add(currentProject.getRelativeDocumentPath(_location).toString());

			references.put(_location.toString(), refValues);
		}

		// Index entries map each script location to the set of HTML paths that load it.
		references.putAll(CollectionsUtil.getMapValue(referQueryHelper.getJSReferences(_index)));
		Set<String> htmlFiles = references.get(_location.toString());
		if (CollectionsUtil.isEmpty(htmlFiles)) {
			return;
		}
		Map<String, Set<JSParseRootNode>> sRootNodes =new LinkedHashMap<String, Set<JSParseRootNode>>();
		currentProject.getLocationURI().relativize(_location).toString();
		if (! (node.getRootNode() instanceof JSParseRootNode)) {
			return;
		}

		final JSIndexQueryHelper queryHelper = JSIndexQueryHelper.createIndexHelper(null,null);
		for (String htmlFile : htmlFiles) {
			File file = currentProject.getFile(htmlFile);
			if(!file.exists())
			{
				continue;
			}
			try {
				String symbolName = node.getText();
				// The HTML page is only parsed when the index says its globals include the symbol.
				Collection<PropertyElement> props = queryHelper.getFileGlobals(_index, _project,file.toURI(), symbolName);
				if (CollectionsUtil.isNotEmpty(props)) {
					ParseResult result = ParserPoolFactory.parse(ParserPoolFactory.HTML,
							FileUtils.readFileToString(file, "UTF-8"));
					IParseRootNode rootNode = result.getRootNode();
					if (rootNode == null) {
						continue;
					}
					// treeApply visits every node, and the filter is used only for its side effect
					// of collecting inline scripts, so it always returns true.
					io.dcloud.parsing.util.ParseUtil.treeApply(rootNode, new IFilter<IParseNode>() {
						@Override
						public boolean include(IParseNode current) {
							findJSParseRootNodes(current, currentProject, file, sRootNodes);
							return true;
						}
					}, false);
				}
				// Sibling scripts are the other scripts loaded by this HTML file; the current file
				// is removed so it does not resolve against itself.
				Set<String> sFiles = getReferenceJavaScripts(htmlFile,references);
				if (CollectionsUtil.isNotEmpty(sFiles)) {
					sFiles.remove(_location.toString());
					for (String sFileLocation : sFiles) {
						try {
							URI location = URI.create(sFileLocation);
							Collection<PropertyElement> sProps = queryHelper.getFileGlobals(_index, _project,location, symbolName);
							if (CollectionsUtil.isNotEmpty(sProps)) {
								String relativePath = currentProject.getLocationURI().relativize(location).toString();
								File sFile = currentProject.getFile(relativePath);
								// A relative path already parsed is skipped, so each script is
								// parsed at most once per search.
								if(sFile.exists() && !sRootNodes.containsKey(relativePath))
								{
									ParseResult result = ParserPoolFactory.parse(ParserPoolFactory.JS,
											FileUtils.readFileToString(sFile, "UTF-8"));
									if (! (result.getRootNode() instanceof JSParseRootNode)) {
										continue;
									}
									addParseRootNode(sRootNodes, relativePath, (JSParseRootNode)result.getRootNode());
								}
							}
						} catch (Exception e) {
							// A failing sibling script is skipped without stopping the others.
							continue;
						}
					}
				}
			} catch (Exception e) {
				// Any failure while reading or parsing this HTML file skips it and moves on to the
				// next one.
				continue;
			}
		}
		// Only roots whose global scope defines the symbol locally contribute, with results keyed
		// by the file URI of the relative path.
		for (Map.Entry<String, Set<JSParseRootNode>> entry : sRootNodes.entrySet()) {
			String location = entry.getKey();
			File file = currentProject.getFile(location);
			for (JSParseRootNode rootNode : entry.getValue()) {
				JSScope global = rootNode.getGlobals();
				if (global != null && global.hasLocalSymbol(node.getText())) {
					JSPropertyCollection property = global.getLocalSymbol(node.getText());
					for (JSNode value : property.getValues()) {
						// Single mode records the value directly. Otherwise a child walker runs
						// with that file's URI and global scope, so offsets are looked up in the
						// right file.
						if (isSingleIdentifier()) {
							 addTargetNode(file.toURI().toString(),value);
						} else {
							JSNodeHyperlinkInferrer hyperlinkInferrer = new JSNodeHyperlinkInferrer(_project,file.toURI(),_index, global);
							hyperlinkInferrer.setSingleIdentifier(isSingleIdentifier());
							hyperlinkInferrer.visit(value);
							for (Map.Entry<String, List<JSNode>> target: hyperlinkInferrer.getTargetNodes().entrySet()) {
								addTargetNodes(target.getKey(),target.getValue());
							}
						}

					}
				}
			}

		}
	}

	/**
	 * Inverts the reference map to find every script loaded by htmlFile. For `{a.js: {index.html},
	 * b.js: {index.html, other.html}}` and index.html, the result is `{a.js, b.js}`. An empty map
	 * returns the immutable empty set, which the caller never modifies because it only calls
	 * remove on non-empty results.
	 */
	private Set<String> getReferenceJavaScripts(String htmlFile,Map<String, Set<String>> references) {
		if (CollectionsUtil.isNotEmpty(references)) {
			Set<String> results = new HashSet<String>();
			for (Map.Entry<String, Set<String>> entry : references.entrySet()) {
				if (entry.getValue().contains(htmlFile)) {
					results.add(entry.getKey());
				}
			}
			return results;
		}
		return Collections.emptySet();
	}

	/**
	 * Adds a root to the set for its path, creating the set on first use; the HashSet ignores a
	 * root that is already present.
	 */
	private void addParseRootNode(Map<String, Set<JSParseRootNode>> sRootNodes, String filePathKey, JSParseRootNode rootNode) {
		if (sRootNodes.containsKey(filePathKey)) {
			sRootNodes.get(filePathKey).add(rootNode);
		} else {
			Set<JSParseRootNode> rootNodeSet = new HashSet<JSParseRootNode>();
			rootNodeSet.add(rootNode);
			sRootNodes.put(filePathKey, rootNodeSet);
		}
	}

	/**
	 * Collects inline JavaScript roots from one HTML node, keyed by the HTML file's relative
	 * document path.
	 */
	protected void findJSParseRootNodes(IParseNode current, Project currentProject, File htmlFile, Map<String, Set<JSParseRootNode>> sRootNodes) {
		// Only nodes of a class whose name ends in HTMLSpecialNode can hold embedded script
		// content.
		if (current.getClass().getName().endsWith("HTMLSpecialNode")) {
			IParseNodeAttribute[] attributes = current.getAttributes();
			Map<String, String> attrValues = new HashMap<String, String>(attributes.length);
			for (IParseNodeAttribute attr : attributes) {
				attrValues.put(attr.getName(), attr.getValue());
			}
			if (isJavaScript(attrValues)) {
				String srcValue = attrValues.get("src");
				// Only inline scripts are taken here; scripts with a src attribute are found
				// through the index references instead. A first child that is not a JavaScript
				// root is ignored.
				if (StringUtil.isEmpty(srcValue)) {
					IParseNode child = current.getChild(0);
					if (child == null || !(child instanceof JSParseRootNode))
						return;
					String relativePath = currentProject.getRelativeDocumentPath(htmlFile.toURI()).toString();
					addParseRootNode(sRootNodes, relativePath, (JSParseRootNode)child);
				}
			}
		}
	}
	/**
	 * Returns true when there are no attributes, there is no type attribute, or the type equals
	 * text/javascript in any letter case. For example, `TEXT/JavaScript` gives true and `module`
	 * gives false.
	 */
	protected boolean isJavaScript(Map<String, String> attrValues) {
		if (! CollectionsUtil.isEmpty(attrValues) && attrValues.containsKey("type")) {
			if (! "text/javascript".equals(attrValues.get("type").toLowerCase())) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns the live result map rather than a copy; parent walkers merge children's maps from
	 * it.
	 */
	public Map<String, List<JSNode>> getTargetNodes()
	{
		return targets;
	}
}
