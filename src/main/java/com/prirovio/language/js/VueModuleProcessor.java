/*
 * Turns the export of a Vue module into type elements for JS content assist, and writes component
 * tags, attributes and events into the project's HTML index. processExportDeclarationNode does
 * most of the work. It takes the parent's result and handles two cases. An exported object literal
 * adds data, globalData, props and mapState/mapActions/mapMutations types and indexes component
 * tags. An exported `new Vuex.Store({...})` adds state, actions and mutations types, reading
 * imported action or mutation files through handleVuexMethods. Component tags reach the index
 * through writeComponentElement, which turns prop types into attributes and events. Static helpers
 * index router-link and router-view tags and components registered by a call, scanning their
 * methods for `$emit` events.
 */
package com.prirovio.language.js;

import com.prirovio.core.utils.CollectionsUtil;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.html.VueInstance;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.html.contentassist.index.HTMLIndexWriter;
import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.index.JSIndexWriter;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.UserAgentElement;
import io.dcloud.editor.js.inferencing.JSObjectPropertiesCollector;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSComputedPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFromClauseNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSSpreadElementNode;
import io.dcloud.editor.js.parsing.ast.JSStatementsNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.Path;

/**
 * The overrides below build on the inherited result and append to it, so the parent's types come
 * first in each returned list.
 */
public class VueModuleProcessor extends CommonModuleProcessor implements IModuleProcessor{

	/**
	 * Builds the module id from the document path returned by project.getRelativeDocumentPath,
	 * with the extension removed, in portable '/' form; e.g. "pages/index/index.vue" becomes
	 * "pages/index/index".
	 */
	@Override
	protected String getModuleId(Project project, TextDocument document)
	{
		URI relativeToRoot = project.getRelativeDocumentPath(document.getURI());
		return  Path.fromPortableString(relativeToRoot.getPath()).removeFileExtension().toPortableString();
	}

	/**
	 * Delegates unchanged to the inherited implementation.
	 */
	@Override
	public List<TypeElement> processModule(Project project, JSScope globals, IParseNode node, TextDocument document)
	{
		return super.processModule(project, globals, node, document);
	}

	/**
	 * Collects the types of a Vue component or Vuex store export (data, props, state, actions, mutations)
	 * and indexes the component as an element.
	 */
	@Override
	protected List<TypeElement> processExportDeclarationNode(JSScope globals, TypeElement moduleExportsType, JSExportDeclarationNode exportNode,
	                                                         Project project, TextDocument document)
	{
		// The parent's list is extended in place with add, so the list returned by super must be
		// mutable.
		List<TypeElement> result = super.processExportDeclarationNode(globals, moduleExportsType, exportNode, project, document);
		IParseNode eNode = exportNode.getFirstChild();
		// The first child goes through ParseUtil.getEqualsExpressNode before the two instanceof
		// checks below, which choose between the object-literal branch and the `new
		// Vuex.Store(...)` branch. Any other shape returns the parent's result unchanged.
		eNode = ParseUtil.getEqualsExpressNode(eNode);
		// One inferrer is shared by the data and globalData steps of this branch and the Vuex
		// state step of the other.
		JSAssistNodeTypeInferrer typeInfer = new JSAssistNodeTypeInferrer(globals, project,
				document);
		
		if(eNode instanceof JSObjectNode)
		{
			JSObjectNode objNode = (JSObjectNode)eNode;
			// Maps each top-level option name of the exported object to its value node; every
			// option lookup below goes through this map by name.
			JSObjectPropertiesCollector properties = new JSObjectPropertiesCollector();
			properties.visit(objNode);
			Map<String, JSNode> objproperties = properties.getProperties();
			
			//data
			TypeElement subType = createSubType(objproperties, "data", moduleExportsType, typeInfer);
			// createSubType returns null when the option is absent, so only options that are
			// present add a type.
			if(subType != null){
				result.add(subType);
			}

			// globalData
			subType = createSubType(objproperties, "globalData", moduleExportsType, typeInfer);
			if(subType != null){
				result.add(subType);
			}

			// props
			TypeElement exportPropType = createSubPropsType(moduleExportsType, exportNode, objproperties);
				
			// The props type is added even when there is no props option, because it can still
			// carry documentation applied from the export's doc block.
			result.add(exportPropType);
			
			// Tag indexing runs only for projects with the "UniApp_Vue" nature. The props type is
			// wrapped in a collection because writeComponentElement accepts several types.
			if (project.hasNature("UniApp_Vue"))
			{
				Collection<TypeElement> exportPropTypes = new ArrayList<TypeElement>();
				exportPropTypes.add(exportPropType);
				String compName = "";
				URI sourceRoot = project.getSourceRoot();
				// URI.relativize returns the document URI unchanged when it is not under the
				// source root, so such a document never matches the "components/" prefix test.
				URI relativePath = sourceRoot.relativize(document.getURI());
				// 如果文件在components下、或在uni_modules/xxxx/components下
				if (relativePath != null && relativePath.toString().startsWith("components/"))
				{
					// For a file under components/ or a uni_modules component, the full document
					// URI string becomes the tag name unless a string name option replaces it
					// below.
					compName = document.getURI().toString();
				}
				else if (relativePath != null && project.isUniModulesComponent(relativePath.toString()))
				{
					//uni_modules component
					compName = document.getURI().toString();
				}
				if (objproperties.containsKey("name"))
				{
					//h5使用name作为组件标签名
					JSNode nameIdentifier = objproperties.get("name");
					// A string-literal `name` option overrides the path-based name even for files
					// outside components, so any component with such a name gets indexed. The name
					// is converted by VueInstance.convertComponentName.
					IParseNode nameStrNode = ParseUtil.getEqualsExpressNode(nameIdentifier);
					if (nameStrNode instanceof JSStringNode)
					{
						compName = ((JSStringNode)nameStrNode).getString();
						compName = VueInstance.convertComponentName(compName);
					}
				}
				// An empty name means the file is neither a component by path nor named, so
				// nothing is written to the index.
				if (!compName.isEmpty())
				{
					writeComponentElement(project, document, compName, document.getURI(), exportPropTypes);
					// When PagesIndexingParticipant yields a non-blank easycom name, a mapping
					// string joined with "=>" is also written. For easycom name "x" and tag name
					// "y", the string is "x=>y".
					String easycomName = PagesIndexingParticipant.getEasycomName(project, document);
					if (StringUtil.isNotBlank(easycomName))
					{
						JSIndexWriter indexWriter = new JSIndexWriter();
						indexWriter.writeEasycom(project.getIndex(), easycomName+"=>"+compName,document.getURI());
					}
				}
			}

			// Only the object-literal form of `components` is indexed. The root node supplies the
			// global scope where each registered name's import binding is looked up.
			if(objproperties.containsKey("components"))
			{
				JSNode compNode = objproperties.get("components");
				if(compNode instanceof JSObjectNode)
				{
					JSParseRootNode root = (JSParseRootNode)exportNode.getRootNode();
					JSObjectNode comps = (JSObjectNode)compNode;
					indexComponents(project, document, root, comps);
				}

			}


			// A fresh type named "Vue" collects the state names mapped in by mapState.
			if (objproperties.containsKey("computed")) {
				JSNode computedNode = objproperties.get("computed");
				TypeElement vueType = new TypeElement();
				vueType.setName("Vue");
				if(computedNode instanceof JSInvokeNode)
				{
					JSInvokeNode invokeNode = (JSInvokeNode)computedNode;
					// Matches only when the callee text is exactly "mapState" and there is a
					// single array argument. `mapState(['count'])` adds property "count" whose
					// type name is also "count".
					if("mapState".equals(invokeNode.getExpression().getText())){
						// The cast assumes invokeNode.getArguments() is a JSArgumentsNode.
						JSArgumentsNode argsNode = (JSArgumentsNode)invokeNode.getArguments();
						if(argsNode.getChildCount() == 1){
							if(argsNode.getChild(0) instanceof JSArrayNode){ //['a','b']
								JSArrayNode arrayNode = (JSArrayNode)argsNode.getChild(0);
								for(IParseNode state : arrayNode.getChildren()){
									if(state instanceof JSStringNode){
										PropertyElement property = new PropertyElement();
										String name = ((JSStringNode)state).getString();
										property.setName(name);
										property.addType(name);
										vueType.addProperty(property);
									}
								}
							}
						}
						// Added whenever the callee is mapState, so a call of any other shape
						// still contributes a "Vue" type without properties.
						result.add(vueType);
					}
				}
				else if(computedNode instanceof JSObjectNode)
				{
				}
					
			}
			
			// mapActions,mapMutations
			if(objproperties.containsKey("methods"))
			{
				// Collects method names mapped in by mapActions or mapMutations, as
				// FunctionElements typed "Function", on another "Vue" type.
				JSNode methodsNode = objproperties.get("methods");
				TypeElement vueType = new TypeElement();
				vueType.setName("Vue");
				if(methodsNode instanceof JSInvokeNode)
				{
					JSInvokeNode invokeNode = (JSInvokeNode)methodsNode;
					// Handles `methods: mapActions([...])` with a single array argument; each
					// string item becomes a method of that name.
					if("mapActions".equals(invokeNode.getExpression().getText()) || "mapMutations".equals(invokeNode.getExpression().getText())){
						JSArgumentsNode argsNode = (JSArgumentsNode)invokeNode.getArguments();
						if(argsNode.getChildCount() == 1){
							if(argsNode.getChild(0) instanceof JSArrayNode){ //['a','b']
								JSArrayNode arrayNode = (JSArrayNode)argsNode.getChild(0);
								for(IParseNode action : arrayNode.getChildren()){
									if(action instanceof JSStringNode){
										PropertyElement property = new FunctionElement();
										String name = ((JSStringNode)action).getString();
										property.setName(name);
										property.addType("Function");
										vueType.addProperty(property);
									}
								}
							}
						}
						result.add(vueType);
					}
				}
				else if(methodsNode instanceof JSObjectNode)
				{
					// Handles `methods: { ...mapActions(...), ... }`. Only spread members are
					// inspected, and child 0 of a spread is its operand.
					JSObjectNode methodsObjNode = (JSObjectNode)methodsNode;
					for(IParseNode method : methodsObjNode.getChildren()){
						if(method instanceof JSSpreadElementNode){
							method = method.getChild(0);
							if(method instanceof JSInvokeNode){
								JSInvokeNode invokeMethodNode = (JSInvokeNode)method;
								if("mapActions".equals(invokeMethodNode.getExpression().getText()) || "mapMutations".equals(invokeMethodNode.getExpression().getText())){
									JSArgumentsNode methodArgsNode = (JSArgumentsNode)invokeMethodNode.getArguments();
									// Array form: `mapMutations(['add'])` adds method "add".
									if(methodArgsNode.getChildCount() == 1 && methodArgsNode.getChild(0) instanceof JSArrayNode){ //['a','b']
										JSArrayNode argsArrayNode = (JSArrayNode)methodArgsNode.getChild(0);
										for(IParseNode action : argsArrayNode.getChildren()){
											if(action instanceof JSStringNode){
												PropertyElement property = new FunctionElement();
												String name = ((JSStringNode)action).getString();
												property.addType("Function");
												property.setName(name);
												vueType.addProperty(property);
											}
										}
									}
									else if(methodArgsNode.getChildCount() == 1 && methodArgsNode.getChild(0) instanceof JSObjectNode){ //{ add: "ADD" }
										// Object form: the key, not the mapped string, becomes the
										// method name. `{ add: "ADD" }` adds "add".
										JSObjectNode argsObjNode = (JSObjectNode)methodArgsNode.getChild(0);
										for(IParseNode action : argsObjNode.getChildren()){
											if(action instanceof JSNameValuePairNode){
												PropertyElement property = new FunctionElement();
												String name = ((JSNameValuePairNode)action).getName().getText();
												property.addType("Function");
												property.setName(name);
												vueType.addProperty(property);
											}
										}
									}
									result.add(vueType);
								}
							}

						}
					}
				}
			}

		}
		// Recognises `new Vuex.Store(...)` by the text on each side of the property access. The
		// first constructor argument must be an object literal.
		if(eNode instanceof JSConstructNode)
		{
			IParseNode propertyNode = eNode.getChild(0);
			if(propertyNode instanceof JSGetPropertyNode)
			{
				JSGetPropertyNode property = (JSGetPropertyNode)propertyNode;
				if("Vuex".equals(property.getLeftHandSide().getText()) && "Store".equals(property.getRightHandSide().getText()))
				{
					IParseNode argNode = ((JSConstructNode)eNode).getArguments();
					IParseNode objectNode = argNode.getChild(0);
					if(objectNode instanceof JSObjectNode)
					{
						JSObjectNode objNode = (JSObjectNode)objectNode;
						JSObjectPropertiesCollector properties = new JSObjectPropertiesCollector();
						properties.visit(objNode);
						Map<String, JSNode> objproperties = properties.getProperties();
						
						// Properties of every type inferred from the state value are copied into
						// "<exports name>.state". `state: { count: 0 }` yields a property "count".
						if(objproperties.containsKey("state"))
						{
							JSNode stateNode = objproperties.get("state");
							TypeElement exportStateType = new TypeElement();
							exportStateType.setName(moduleExportsType.getName()+".state");
							
							List<TypeElement> stateTypes = typeInfer.getTypes(stateNode);
							if (!stateTypes.isEmpty())
							{
								for (TypeElement type : stateTypes)
								{
									for (PropertyElement prop : type.getProperties())
									{
										exportStateType.addProperty(prop);
									}
								}
							}
							
							result.add(exportStateType);
						}
						
						// Actions are collected into "<exports name>.actions". An identifier value
						// is first resolved with getEqualsExpressNode, so `actions: actions`
						// reaches the object literal or import that the identifier stands for.
						if(objproperties.containsKey("actions")){
							TypeElement exportActionsType = new TypeElement();
							exportActionsType.setName(moduleExportsType.getName()+".actions");
							JSNode actionNode = objproperties.get("actions");
							if(actionNode instanceof JSIdentifierNode){
								actionNode = ParseUtil.getEqualsExpressNode(actionNode);
							}
							
							if(actionNode instanceof JSObjectNode){
								for(IParseNode action : actionNode.getChildren()){
									if(action instanceof JSNameValuePairNode){
										String methodName = "";
										
										// A shorthand method (`add(ctx) {}`) has no value and
										// takes its name from the JSMethodNode. `add: function ()
										// {}` takes the identifier key. Any other pair leaves the
										// name empty and is skipped.
										if(((JSNameValuePairNode) action).getValue() == null){
											IParseNode nameNode = ((JSNameValuePairNode) action).getName();
											if(nameNode instanceof JSMethodNode){
												JSMethodNode method = (JSMethodNode) nameNode;
												methodName = method.getMethodName();
											}
										}else{
											IParseNode nameNode = ((JSNameValuePairNode) action).getName();
											IParseNode valueNode = ((JSNameValuePairNode) action).getValue();
											if(nameNode instanceof JSIdentifierNode && valueNode instanceof JSFunctionNode){
												methodName = ((JSIdentifierNode) nameNode).getText();
											}
										}
										// The getProperty check skips duplicate names, so each
										// action name is added at most once.
										PropertyElement prop = exportActionsType.getProperty(methodName);
										if(prop == null && !methodName.isEmpty())
										{
											prop = new FunctionElement();
											prop.setName(methodName);
											prop.addType("Function");
											exportActionsType.addProperty(prop);
										}
									}
								}
							}
							// When the actions identifier resolves to an import, the imported file
							// is parsed to collect its exported method names.
							if(actionNode instanceof JSImportDeclarationNode){
								this.handleVuexMethods(project, document, actionNode, exportActionsType);
							}
							
							result.add(exportActionsType);
						}
						
						if(objproperties.containsKey("mutations")){
							JSNode mutationsNode = objproperties.get("mutations");
							TypeElement exportMutactionsType = new TypeElement();
							exportMutactionsType.setName(moduleExportsType.getName()+".mutations");
							
							// An identifier value is resolved with getEqualsIdentifierNode, and
							// the first match is used.
							if(mutationsNode instanceof JSIdentifierNode){
								List<JSNode> nodeList = ParseUtil.getEqualsIdentifierNode(mutationsNode);
								mutationsNode = nodeList.get(0);
							}
							if(mutationsNode instanceof JSObjectNode){
								for(IParseNode action : mutationsNode.getChildren()){
									if(action instanceof JSNameValuePairNode){
										String methodName = "";
										if(((JSNameValuePairNode) action).getValue() == null){
											IParseNode nameNode = ((JSNameValuePairNode) action).getName();
											if(nameNode instanceof JSMethodNode){
												JSMethodNode method = (JSMethodNode) nameNode;
												methodName = method.getMethodName();
											}
										}else{
											IParseNode nameNode = ((JSNameValuePairNode) action).getName();
											if(nameNode instanceof JSIdentifierNode){
												methodName = ((JSIdentifierNode) nameNode).getText();
											}
										}
										PropertyElement prop = exportMutactionsType.getProperty(methodName);
										if(prop == null && !methodName.isEmpty())
										{
											prop = new FunctionElement();
											prop.setName(methodName);
											prop.addType("Function");
											exportMutactionsType.addProperty(prop);
										}
									}
								}
							}
							if(mutationsNode instanceof JSImportDeclarationNode){
								this.handleVuexMethods(project, document, mutationsNode, exportMutactionsType);
							}
							
							result.add(exportMutactionsType);
						}
						
					}
				}
			}
		}
		return result;
	}


	/**
	 * Only `Name: value` pairs with an identifier key are indexed. The key, not the value, is
	 * looked up in the global scope, so `{ MyBtn: MyBtn }` uses the import bound to MyBtn. The
	 * boolean result is ignored.
	 */
	protected void indexComponents(Project project, TextDocument document, JSParseRootNode root, JSObjectNode comps)
	{
		for(IParseNode comp : comps)
		{
			if(comp instanceof JSNameValuePairNode)
			{
				JSNameValuePairNode name_value = (JSNameValuePairNode)comp;
				IParseNode nameNode = name_value.getName();
				if(nameNode instanceof JSIdentifierNode)
				{
					indexVueComponent(project, document, root, nameNode, null);
				}
			}
		}
	}

	/**
	 * @param overrideName 重写标签名，未设置时使用compName Aa=>aa-a
	 */
	public static boolean indexVueComponent(Project project, TextDocument document, JSParseRootNode root, IParseNode nameNode, String overrideName)
	{
		// Looks up the component name among the root's global symbols. The first value that is an
		// import with a string-literal source is indexed and gives true. A missing symbol, or no
		// such import, gives false and writes nothing.
		String compName = nameNode.getText();
		JSScope scope = root.getGlobals();
		if(scope.hasSymbol(compName))
		{
			JSPropertyCollection compObj = scope.getSymbol(compName);
			List<JSNode> compNodes = compObj.getValues();
			for(JSNode cnode : compNodes)
			{
				if(cnode instanceof JSImportDeclarationNode)
				{
					JSImportDeclarationNode importDeclarNode = (JSImportDeclarationNode)cnode;
					// The cast assumes every import declaration bound here has a JSFromClauseNode.
					JSFromClauseNode fromNode = (JSFromClauseNode)importDeclarNode.getFromNode();
					if(fromNode.getFirstChild() instanceof JSStringNode)
					{
						JSStringNode strNode = (JSStringNode)fromNode.getFirstChild();
						String url = strNode.getString();
						if (url.startsWith("@/"))
						{
							// An "@/" source maps onto the project's source location. substring(1)
							// keeps the slash, so "@/components/a.vue" becomes the source location
							// followed by "/components/a.vue", then a file URI. Other sources
							// resolve against the document URI.
							url = project.getSourceLocation() + url.substring(1);
							url = new File(url).toURI().toString();
						}
						URI uri = document.getURI().resolve(url);
						String compId = JSTypeUtil.getModuleId(project.getURI(), uri);
						// Queries the index for the imported module's props type, named by its
						// module id plus ".exports.props", which ends with the same ".props"
						// suffix that createSubPropsType appends.
						String propsTypeName = compId + '.' + "exports" + '.' + "props";
						JSIndexQueryHelper helper = JSIndexQueryHelper.createIndexHelper(project, document);
						Collection<TypeElement> exportPropTypes = helper.getTypes(project.getIndex(), propsTypeName, true);
						// An empty or null overrideName falls back to the converted identifier
						// text.
						String tagName = StringUtil.isEmpty(overrideName)?VueInstance.convertComponentName(compName):overrideName;
						writeComponentElement(project, document, tagName, uri, exportPropTypes);
						return true;
					}
				}
					
			}
		}
		return false;
	}

	/**
	 * Merges the given prop types into one element named compName. Each type overwrites
	 * description and example, so the last type wins. User agents, events and properties
	 * accumulate from all types. An empty collection writes an element with only a name and the
	 * location note.
	 */
	protected static void writeComponentElement(Project project, TextDocument document, String compName, URI indexUri, Collection<TypeElement> exportPropTypes)
	{
		ElementElement ee = new ElementElement();

		List<AttributeElement> attrs = new ArrayList<AttributeElement>();
		List<EventElement> events = new ArrayList<EventElement>();
		for(TypeElement type : exportPropTypes)
		{
			ee.setDescription(type.getDescription());
			// The joined examples are HTML-escaped for '<' and '>' before they are stored on the
			// element.
			String example = StringUtil.join("<br />", type.getExamples());
			example = example.replaceAll("<", "&lt;");
			example = example.replaceAll(">", "&gt;");
			ee.setExample(example);
			List<UserAgentElement> uas = type.getUserAgents();
			for(UserAgentElement ua : uas)
			{
				io.dcloud.editor.html.contentassist.model.UserAgentElement uae = new  io.dcloud.editor.html.contentassist.model.UserAgentElement();
				uae.setPlatform(ua.getPlatform());
				uae.setVersion(ua.getVersion());
				ee.addUserAgent(uae);
			}
			// JS-model events become HTML-model events typed "Function". Each event is registered
			// by name on the element and kept for writing once the element exists.
			List<io.dcloud.editor.js.contentassist.model.EventElement> _events = type.getEvents();
			for(io.dcloud.editor.js.contentassist.model.EventElement ev : _events)
			{
				EventElement _event = new EventElement();
				_event.setName(ev.getName());
				_event.setDescription(ev.getDescription());
				_event.setType("Function");
				ee.addEvent(_event.getName());
				events.add(_event);
			}
			// Each prop becomes a same-named attribute carrying its description and enumerated
			// values. Type names are joined with "|", so ["String","Number"] gives
			// "String|Number".
			List<PropertyElement> props = type.getProperties();
			for(PropertyElement prop : props)
			{
				ee.addAttribute(prop.getName());
				AttributeElement attr = new AttributeElement(prop.getName());
				attr.setDescription(prop.getDescription());
				List<io.dcloud.editor.js.contentassist.model.ValueElement> values = prop.getValues();
				if(CollectionsUtil.isNotEmpty(values))
				{
					for(io.dcloud.editor.js.contentassist.model.ValueElement val : values)
					{
						io.dcloud.editor.html.contentassist.model.ValueElement _value = new io.dcloud.editor.html.contentassist.model.ValueElement();
						_value.setName(val.getName());
						_value.setDescription(val.getDescription());
						attr.addValue(_value);
					}
				}
				if(CollectionsUtil.isNotEmpty(prop.getTypeNames()))
				{
					attr.setType(StringUtil.join("|", prop.getTypeNames()));
				}
				attrs.add(attr);
			}
		}
		
		ee.setName(compName);
		ee.setDeprecated("true");
		//添加定义于
		String desc = ee.getDescription() + "<p>定义于:<p><a href=\"" + indexUri.toString() + 
				"\">" + project.getURI().relativize(indexUri) + "</a></p></p>";
		// Appends a "defined at" note linking indexUri, labelled with its path relative to the
		// project URI.
		ee.setDescription(desc);
		
		HTMLIndexWriter indexWriter = new HTMLIndexWriter();
		// The element is written before its attributes and events, each of which is tagged with
		// the element name and stored under the same indexUri.
		indexWriter.writeElement(project.getIndex(), ee, indexUri);
		for(AttributeElement attr : attrs)
		{
			attr.setElement(ee.getName());
			indexWriter.writeAttribute(project.getIndex(), attr, indexUri);
		}
		for(EventElement ev : events)
		{
			ev.setElement(ee.getName());
			indexWriter.writeEvent(project.getIndex(), ev, indexUri);
		}

	}

	/**
	 * Fills the router-link element with eight attributes. Each attribute is both put into the
	 * caller's map under its name and registered on the element by name. The map must be mutable.
	 * Each attribute's user agent has platform "url", and its version field holds a documentation
	 * address. The attributes' element name is set later by processVueRouterTag.
	 */
	public static void initVueRouterLinkTag(ElementElement element, Map<String,AttributeElement> attrs){
		element.setName("router-link");
		element.setDescription("<router-link> 组件支持用户在具有路由功能的应用中 (点击) 导航。");
		
		AttributeElement attrTo = new AttributeElement();
		attrTo.setName("to");
		attrTo.setDescription("表示目标路由的链接。");
		attrTo.setType("string | Location");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentTo = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentTo.setPlatform("url");
		userAgentTo.setVersion("https://router.vuejs.org/zh/api/#to");
		attrTo.addUserAgent(userAgentTo);
		attrs.put("to", attrTo);
		element.addAttribute("to");
		
		AttributeElement attrReplace = new AttributeElement();
		attrReplace.setName("replace");
		attrReplace.setDescription("设置 replace 属性的话，当点击时，会调用 router.replace() 而不是 router.push()，于是导航后不会留下 history 记录。");
		attrReplace.setType("boolean");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentReplace = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentReplace.setPlatform("url");
		userAgentReplace.setVersion("https://router.vuejs.org/zh/api/#replace");
		attrReplace.addUserAgent(userAgentReplace);
		attrs.put("replace", attrReplace);
		element.addAttribute("replace");
		
		AttributeElement attrAppend = new AttributeElement();
		attrAppend.setName("append");
		attrAppend.setDescription("设置 append 属性后，则在当前 (相对) 路径前添加基路径。");
		attrAppend.setType("boolean");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentAppend = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentAppend.setPlatform("url");
		userAgentAppend.setVersion("https://router.vuejs.org/zh/api/#append");
		attrAppend.addUserAgent(userAgentAppend);
		attrs.put("append", attrAppend);
		element.addAttribute("append");
		
		AttributeElement attrTag = new AttributeElement();
		attrTag.setName("tag");
		attrTag.setDescription("有时候想要 <router-link> 渲染成某种标签，例如 <li>。 于是我们使用 tag prop 类指定何种标签，同样它还是会监听点击，触发导航。");
		attrTag.setType("string");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentTag = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentTag.setPlatform("url");
		userAgentTag.setVersion("https://router.vuejs.org/zh/api/#tag");
		attrTag.addUserAgent(userAgentTag);
		attrs.put("tag", attrTag);
		element.addAttribute("tag");
		
		AttributeElement attrActiveClass = new AttributeElement();
		attrActiveClass.setName("active-class");
		attrActiveClass.setDescription("设置 链接激活时使用的 CSS 类名。");
		attrActiveClass.setType("string");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentActiveClass = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentActiveClass.setPlatform("url");
		userAgentActiveClass.setVersion("https://router.vuejs.org/zh/api/#active-class");
		attrActiveClass.addUserAgent(userAgentActiveClass);
		attrs.put("active-class", attrActiveClass);
		element.addAttribute("active-class");
		
		AttributeElement attrExact = new AttributeElement();
		attrExact.setName("exact");
		attrExact.setDescription("\"是否激活\" 默认类名的依据是 inclusive match (全包含匹配)。");
		attrExact.setType("string");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentExact = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentExact.setPlatform("url");
		userAgentExact.setVersion("https://router.vuejs.org/zh/api/#exact");
		attrExact.addUserAgent(userAgentExact);
		attrs.put("exact", attrExact);
		element.addAttribute("exact");
		
		AttributeElement attrEvent = new AttributeElement();
		attrEvent.setName("event");
		attrEvent.setDescription("声明可以用来触发导航的事件。");
		attrEvent.setType("string | Array<string>");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentEvent = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentEvent.setPlatform("url");
		userAgentEvent.setVersion("https://router.vuejs.org/zh/api/#event");
		attrEvent.addUserAgent(userAgentEvent);
		attrs.put("event", attrEvent);
		element.addAttribute("event");
		
		AttributeElement attrEventActiveClass = new AttributeElement();
		attrEventActiveClass.setName("exact-active-class");
		attrEventActiveClass.setDescription("配置当链接被精确匹配的时候应该激活的 class。");
		attrEventActiveClass.setType("string");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentEventActiveClass = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userAgentEventActiveClass.setPlatform("url");
		userAgentEventActiveClass.setVersion("https://router.vuejs.org/zh/api/#exact-active-class");
		attrEventActiveClass.addUserAgent(userAgentEventActiveClass);
		attrs.put("exact-active-class", attrEventActiveClass);
		element.addAttribute("exact-active-class");
		
	}
	
	/**
	 * Fills the router-view element with a single `name` attribute, following the same map and
	 * registration pattern as initVueRouterLinkTag.
	 */
	public static void initVueRouterViewTag(ElementElement element, Map<String,AttributeElement> attrs){
		element.setName("router-view");
		element.setDescription("<router-view> 组件是一个 functional 组件，渲染路径匹配到的视图组件");
		
		AttributeElement attrName = new AttributeElement();
		attrName.setName("name");
		attrName.setDescription("如果 <router-view>设置了名称，则会渲染对应的路由配置中 components 下的相应组件。");
		attrName.setType("string");
		io.dcloud.editor.html.contentassist.model.UserAgentElement userName = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		userName.setPlatform("url");
		userName.setVersion("https://router.vuejs.org/zh/api/#name");
		attrName.addUserAgent(userName);
		attrs.put("name", attrName);
		element.addAttribute("name");
		
		
	}

	/**
	 * Writes router-link and router-view with their attributes under the current document's URI.
	 * Each element is written first, then its attributes, each tagged with the element name.
	 * HashMap iteration leaves the order of attribute writes unspecified.
	 */
	public static void processVueRouterTag(Project project, TextDocument document){
		HTMLIndexWriter indexWriter = new HTMLIndexWriter();
		ElementElement routerLink = new ElementElement();
		Map<String,AttributeElement> attrsRouterLink = new HashMap<String, AttributeElement>();
		initVueRouterLinkTag(routerLink, attrsRouterLink);
		indexWriter.writeElement(project.getIndex(), routerLink, document.getURI());
		for(String attrName : attrsRouterLink.keySet()) {
			attrsRouterLink.get(attrName).setElement(routerLink.getName());
			indexWriter.writeAttribute(project.getIndex(), attrsRouterLink.get(attrName), document.getURI());
		}
		
		ElementElement routerView = new ElementElement();
		Map<String,AttributeElement> attrsRouterView = new HashMap<String, AttributeElement>();
		initVueRouterViewTag(routerView, attrsRouterView);
		indexWriter.writeElement(project.getIndex(), routerView, document.getURI());
		for(String attrName : attrsRouterView.keySet()) {
			attrsRouterView.get(attrName).setElement(routerView.getName());
			indexWriter.writeAttribute(project.getIndex(), attrsRouterView.get(attrName), document.getURI());
		}
		
	}
	
	public static boolean indexHTMLVueComponent(Project project, TextDocument document, 
			IParseNode argsNode, JSStringNode targetNode){
		
		/**
		 * 1、必须有props，子节点才能被识别为标签属性
		 * 2、vue doc
		 */

		String overrideName = targetNode.getString();
		// The last argument of the registering call is cast to an object literal, and targetNode's
		// string value supplies the tag name.
		JSObjectNode objectNode = (JSObjectNode)argsNode.getLastChild();
		
		// Attributes are gathered first by prop name, then enriched from documentation and written
		// once the element name is known.
		Map<String, JSNode> properties = objectNode.getProperties();
		Map<String,AttributeElement> attrs = new HashMap<String, AttributeElement>();
		ElementElement ee = new ElementElement();
		HTMLIndexWriter indexWriter = new HTMLIndexWriter();
		
		if(properties.containsKey("props"))
		{
			JSNode node = properties.get("props");
			if(node instanceof JSArrayNode){
				for(IParseNode prop : node.getChildren()){
					if(prop instanceof JSStringNode){
						AttributeElement attr = new AttributeElement(((JSStringNode) prop).getString());
						attr.setDescription(((JSStringNode) prop).getString());
						attrs.put(((JSStringNode) prop).getString(), attr);
					}
				}
			}
			// With object-form props, string keys are unquoted through getString, so `'max-count':
			// Number` gives "max-count". Identifier keys use their text.
			if(node instanceof JSObjectNode){
				for(IParseNode prop : node.getChildren()){
					
					if(prop instanceof JSNameValuePairNode){
						String propName = "";
						JSNameValuePairNode nameValueNode = (JSNameValuePairNode) prop;
						IParseNode nameNode = nameValueNode.getName();
						propName = nameNode.getText();
						if(nameNode instanceof JSStringNode){
							propName = ((JSStringNode)nameNode).getString();
						}
						AttributeElement attr = new AttributeElement(propName);
						attrs.put(propName, attr);
					}
				}
			}
			
			// The registering call's documentation is applied to a temporary exports type named
			// after the document's module id. That type is never returned; it only supplies
			// descriptions, types and values for matching attributes.
			IParseNode invokeNode = argsNode.getParent();
			DocumentationBlock vue_doc = null;
			URI releativePath = project.relativize(document.getURI());

			TypeElement moduleExportsType = new TypeElement();
			if(invokeNode instanceof JSInvokeNode){ //call 
				vue_doc = ((JSInvokeNode) invokeNode).getDocumentation();
				if(vue_doc != null){
					//有doc
					String moduleId = Path.fromPortableString(releativePath.getPath()).removeFileExtension().toPortableString();
					// The module id is derived the same way as in getModuleId, from a path with
					// its extension removed.
					moduleExportsType.setName(moduleId + ".exports"); 
					moduleExportsType.setIsInternal(true);
					JSTypeUtil.applyVueDoc(moduleExportsType, vue_doc, true);
					ee.setDescription(moduleExportsType.getDescription());
				}
			}
			
			String tagName = VueInstance.convertComponentName(overrideName);
			ee.setName(tagName);
			ee.setDeprecated("true");
			//添加定义于
			String desc = ee.getDescription() + "<p>定义于:<p><a href=\"" + document.getURI().toString() + 
					"\">" + releativePath.toString() + "</a></p></p>";
			ee.setDescription(desc);
				
			
			// Attributes with no documented counterpart are still written, keeping only their name
			// and any description from the array form.
			for(String attrName : attrs.keySet()){
				PropertyElement propElement = moduleExportsType.getProperty(attrName);
				if(propElement != null){
					AttributeElement attr = attrs.get(attrName);
					attr.setDescription(propElement.getDescription());
					attr.setElement(ee.getName());
					attr.setName(attrName);
					
					if(CollectionsUtil.isNotEmpty(propElement.getTypeNames())){
						attr.setType(StringUtil.join("|", propElement.getTypeNames()));
					}
					
					List<io.dcloud.editor.js.contentassist.model.ValueElement > values = propElement.getValues();
					if(CollectionsUtil.isNotEmpty(values))
					{
						for(io.dcloud.editor.js.contentassist.model.ValueElement value : values)
						{
							io.dcloud.editor.html.contentassist.model.ValueElement ve = new io.dcloud.editor.html.contentassist.model.ValueElement();
							ve.setName(value.getName());
							ve.setDescription(value.getDescription());
							attr.addValue(ve);
						}
					}
					
				}

				// Every attribute is tagged with the element name, written under the document URI
				// and registered on the element.
				attrs.get(attrName).setElement(ee.getName());
				indexWriter.writeAttribute(project.getIndex(), attrs.get(attrName), document.getURI());
				ee.addAttribute(attrName);
			}
			
		}
		
		if(properties.containsKey("methods"))
		{
			JSNode node = properties.get("methods");
			if(node instanceof JSObjectNode){
				//methods
				writeEmitEventIndex((JSObjectNode)node, ee, project, document);
			}
		}
		
		//标记自定义组件(标签可点击)
		io.dcloud.editor.html.contentassist.model.UserAgentElement userAgentElement = new io.dcloud.editor.html.contentassist.model.UserAgentElement();
		// The version field holds the starting offset of the name string as text, e.g. offset 120
		// becomes "120".
		userAgentElement.setPlatform("_custom_component");
		userAgentElement.setVersion(targetNode.getStartingOffset()+"");
		ee.addUserAgent(userAgentElement);
		
		//写入index
		indexWriter.writeElement(project.getIndex(), ee, document.getURI());
		
		return false;
	}
	
	/**
	 * Visits only `name: function () {...}` pairs whose body ends in a statements node. Pairs
	 * whose value is not a JSFunctionNode, including those with no value, are skipped. One index
	 * writer is shared by the whole walk.
	 */
	private static void writeEmitEventIndex(JSObjectNode methodsNode, ElementElement ee, Project project, TextDocument document){
		HTMLIndexWriter indexWriter = new HTMLIndexWriter();
		//1、遍历，获取到$emit函数，对应的外部事件
		for(IParseNode method : methodsNode.getChildren()){
			if(method instanceof JSNameValuePairNode){
				if(((JSNameValuePairNode) method).getValue() instanceof JSFunctionNode){
					JSFunctionNode funcNode = (JSFunctionNode) ((JSNameValuePairNode) method).getValue();
					if(funcNode.getLastChild() instanceof JSStatementsNode){
						IParseNode statementsNode = funcNode.getLastChild();
						visitChildren(statementsNode, ee, project, document, indexWriter);
					}
				}
			}
		}
	}
	
	/**
	 * Only children that are JSInvokeNode are examined or descended into. Each one is recursed
	 * after the `$emit` check, so a call nested as a direct child of another call is also found.
	 */
	private static void visitChildren(IParseNode node, ElementElement ee, Project project, TextDocument document, HTMLIndexWriter indexWriter){
		for(IParseNode child : node.getChildren()){
			//this.$emit(type,value);
			if(child instanceof JSInvokeNode){
				JSInvokeNode invokeNode = (JSInvokeNode)child;
				if(invokeNode.getFirstChild() instanceof JSGetPropertyNode){
					JSGetPropertyNode propertyNode = (JSGetPropertyNode) invokeNode.getFirstChild();
					JSArgumentsNode argsNode = (JSArgumentsNode)invokeNode.getLastChild();
					// Matches a call whose callee is a property access ending in the identifier
					// `$emit` and whose first argument is a string literal.
					if(propertyNode.getRightHandSide()instanceof JSIdentifierNode && "$emit".equals(propertyNode.getRightHandSide().getText())){
						if(argsNode.getChildCount() != 0 && argsNode.getFirstChild() instanceof JSStringNode){
							JSStringNode eventNode = (JSStringNode) argsNode.getFirstChild();
							EventElement event = new EventElement();
							// Drops the first and last characters, assuming the string's toString
							// includes its quotes: "'change'" becomes "change".
							String eventName = eventNode.toString();
							eventName = eventName.substring(1, eventName.length()-1);
							event.setName(eventName);
							event.setType("Function");
							event.setElement(ee.getName());
							ee.addEvent(event.getName());
							indexWriter.writeEvent(project.getIndex(), event, document.getURI());
						}
					}
				}
				visitChildren(child, ee, project, document, indexWriter);
			}
		}
		
	}
	
	/**
	 * 生成props属性index
	 */
	protected TypeElement createSubPropsType(TypeElement moduleExportsType,
			JSExportDeclarationNode exportNode,
			Map<String, JSNode> objproperties) {
		// The props type is named "<exports name>.props". Documentation is applied first, so props
		// it already declares are found by getProperty and only gain types below.
		TypeElement exportPropType = new TypeElement();
		exportPropType.setName(moduleExportsType.getName()+".props");
		DocumentationBlock js_doc = exportNode.getDocumentation();
		if(js_doc != null)
		{
			JSTypeUtil.applyVueDoc(exportPropType, js_doc, true);
		}
		// Only object-form props are read. An array such as `props: ['a']` adds no properties
		// here.
		if(objproperties.containsKey("props"))
		{
			JSNode propNode = objproperties.get("props");
			if(propNode instanceof JSObjectNode)
			{
				for(IParseNode propNameNode : propNode)
				{
					if(propNameNode instanceof JSNameValuePairNode)
					{
						JSNameValuePairNode nameValueNode = (JSNameValuePairNode)propNameNode;
						IParseNode nameNode = nameValueNode.getName();
						// Quoted keys are unwrapped with getString; identifier keys use their
						// text.
						String propName = nameNode.getText();
						if(nameNode instanceof JSStringNode)
						{
							propName = ((JSStringNode)nameNode).getString();
						}
						
						PropertyElement prop = exportPropType.getProperty(propName);
						if(prop == null)
						{
							prop = new PropertyElement();
							prop.setName(propName);
							exportPropType.addProperty(prop);
						}
						// `{ type: String }` adds "String". `{ type: [String, Number] }` adds
						// both, ignoring items that are not identifiers. The shorthand `title:
						// String` adds "String".
						if(nameValueNode.getValue() instanceof JSObjectNode)
						{
							JSObjectNode propDescNode = (JSObjectNode)nameValueNode.getValue();
							JSObjectPropertiesCollector descCollector = new JSObjectPropertiesCollector();
							descCollector.visit(propDescNode);
							Map<String, JSNode> desc = descCollector.getProperties();
							if(desc.containsKey("type"))
							{
								JSNode type = desc.get("type");
								if(type instanceof JSIdentifierNode)
								{
									prop.addType(type.getText());
								}
								else if(type instanceof JSArrayNode)
								{
									JSArrayNode arrayTypes = (JSArrayNode)type;
									for(IParseNode typeNode : arrayTypes)
									{
										if(typeNode instanceof JSIdentifierNode)
										{
											prop.addType(typeNode.getText());
										}
									}
								}
							}
						}
						else if(nameValueNode.getValue() instanceof JSIdentifierNode)
						{
							JSIdentifierNode typeNode = (JSIdentifierNode)nameValueNode.getValue();
							prop.addType(typeNode.getText());
						}
					}
				}
			}
		}	
		return  exportPropType;
	}

	/**
	 * Returns null when the option is absent. Otherwise it returns a type named "<exports
	 * name>.<option>" holding every property of every type inferred from the option's value,
	 * possibly none.
	 */
	protected TypeElement createSubType(Map<String, JSNode> objproperties,
			String subProp, TypeElement moduleExportsType,
			JSAssistNodeTypeInferrer typeInfer) {
		
		if(objproperties.containsKey(subProp))
		{
			JSNode dataNode = objproperties.get(subProp);
			List<TypeElement> datatypes = typeInfer.getTypes(dataNode);
			TypeElement subType = new TypeElement();
			subType.setName(moduleExportsType.getName() + "." + subProp);
			if (!datatypes.isEmpty())
			{
				for (TypeElement type : datatypes)
				{
					for (PropertyElement prop : type.getProperties())
					{
						subType.addProperty(prop);
					}
				}
			}
			return subType;
		}
		return null;
	}

	/**
	 * 处理Vue模块
	 * data
	 */
	@Override
	protected List<TypeElement> processModuleExportNodes(JSScope globals, TypeElement moduleExportsType,
			JSAssistSymbolTypeInferrer infer)
	{
		// Handles CommonJS `module.exports.data` after the parent's processing.
		List<TypeElement> result = super.processModuleExportNodes(globals, moduleExportsType, infer);
		
		JSPropertyCollection moduleExports = infer.getSymbolProperty(globals.getSymbol("module"), "exports");
		JSPropertyCollection data = infer.getSymbolProperty(moduleExports, "data");
		if(data != null){
			// A single object-literal value is inferred directly, and the resulting type is marked
			// internal.
			if(data.getValues().size() == 1 && data.getValues().get(0) instanceof JSObjectNode){
				JSAssistNodeTypeInferrer typeInfer = new JSAssistNodeTypeInferrer(globals, infer.getProject(),
						infer.getDocument());
				JSNode dataNode = data.getValues().get(0);
				List<TypeElement> datatypes = typeInfer.getTypes(dataNode);
				TypeElement exportDataType = new TypeElement();
				exportDataType.setIsInternal(true);
				exportDataType.setName(moduleExportsType.getName()+".data");
				if (!datatypes.isEmpty())
				{
					for (TypeElement type : datatypes)
					{
						for (PropertyElement prop : type.getProperties())
						{
							exportDataType.addProperty(prop);
						}
					}
				}
				result.add(exportDataType);
			}else{
				// Otherwise, when the inferrer resolves a `data` property element, the properties
				// of all type elements the inferrer currently holds are copied into a non-internal
				// ".data" type.
				PropertyElement dataexports = infer.getSymbolPropertyElement(moduleExports, "data");
				if(dataexports != null){
					List<TypeElement> datatypes = infer.getTypeElements();
					TypeElement exportDataType = new TypeElement();
					exportDataType.setName(moduleExportsType.getName()+".data");
					if (!datatypes.isEmpty())
					{
						for (TypeElement type : datatypes)
						{
							for (PropertyElement prop : type.getProperties())
							{
								exportDataType.addProperty(prop);
							}
						}
					}
					result.add(exportDataType);
				}
			}
		}
		return result;
	}
	
	
	
	/**
	 * Collects method names exported by an imported actions or mutations file into exportElement.
	 * The node must be a JSImportDeclarationNode, because the cast is unconditional.
	 */
	private void handleVuexMethods(Project project, TextDocument document, IParseNode node, TypeElement exportElement){
		JSImportDeclarationNode importNode = (JSImportDeclarationNode) node;
		
		JSNode fromNode = importNode.getFromNode();
		// Strips matching quote characters from the source text: "'./actions'" becomes
		// "./actions".
		String refPath = fromNode.toString();
		if((refPath.startsWith("'") || refPath.startsWith("\"")) 
				&&(refPath.endsWith("'") || refPath.endsWith("\"")))
		{
			refPath = refPath.substring(1, refPath.length()-1);
		}

		// The source is resolved against the current document, made project-relative, then
		// appended to the project location as a file-system path string.
		URI refUri = document.getURI().resolve(refPath);
		
		refUri = project.getRelativeDocumentPath(refUri);
		
		String path = project.getLocation() + "/" + refUri;
		// Tries ".js", then ".vue", then ".nvue". If none exists, reading the ".nvue" path throws.
		// The outer catch prints the exception and leaves exportElement unchanged.
		File file = new File(path+".js");
		if(!file.exists()){
			file = new File(path+".vue");
			if(!file.exists()){
				file = new File(path+".nvue");
			}
		}
		String contents = null;
		try {
			contents = FileUtils.readFileToString(file, "UTF-8");
			// Parse failures are printed, and a null root ends the method without changes.
			JSParseState parseState = new JSParseState(contents);
			IParseRootNode ast = null;
			try {
				ast = ParserPoolFactory.parse(ParserPoolFactory.JS, parseState).getRootNode();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if(ast == null) return;
			
			for(IParseNode parseNode : ast.getChildren()){
				//模块export
				if(parseNode instanceof JSExportDeclarationNode){
					// Only top-level export declarations are read. An exported identifier is
					// resolved to what it stands for before the object-literal check.
					IParseNode targetNode = parseNode.getChild(0);
					if(targetNode instanceof JSIdentifierNode){
						targetNode = ParseUtil.getEqualsExpressNode(targetNode);
					}
					if(targetNode instanceof JSObjectNode){
						for(IParseNode obj : targetNode.getChildren()){
							if(obj instanceof JSNameValuePairNode){
								String methodName = "";
								if(((JSNameValuePairNode) obj).getValue() == null){
									IParseNode nameNode = ((JSNameValuePairNode) obj).getName();
									if(nameNode instanceof JSMethodNode){
										JSMethodNode method = (JSMethodNode) nameNode;
										methodName = method.getMethodName();
										// For a computed method key such as `[ADD](state) {}`, the
										// computed node's toString text replaces the method name.
										if(method.getChild(0) instanceof JSComputedPropertyNode){
											methodName = method.getChild(0).toString();
										}
									}
								}else{
									IParseNode nameNode = ((JSNameValuePairNode) obj).getName();
									IParseNode valueNode = ((JSNameValuePairNode) obj).getValue();
									if(nameNode instanceof JSIdentifierNode && valueNode instanceof JSFunctionNode){
										methodName = ((JSIdentifierNode) nameNode).getText();
									}
								}
								// Same naming rules and duplicate check as inline actions:
								// shorthand methods and `name: function` pairs are kept, and other
								// pairs or names already present are skipped.
								PropertyElement prop = exportElement.getProperty(methodName);
								if(prop == null && !methodName.isEmpty())
								{
									prop = new FunctionElement();
									prop.setName(methodName);
									prop.addType("Function");
									exportElement.addProperty(prop);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any I/O or processing failure is printed rather than rethrown, so the caller still
			// adds the possibly partial type.
			e.printStackTrace();
		}
	}
	
	
	
}
