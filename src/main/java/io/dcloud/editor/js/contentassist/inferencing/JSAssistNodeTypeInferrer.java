/*
 * Works out the types that content assist offers for a JavaScript syntax node, such as an
 * identifier, `this`, a call, a property access, `new`, an import or a function parameter. Each
 * visit method adds TypeElement results to one per-instance list, and addType drops duplicates. To
 * type a sub-expression, getTypes creates a fresh inferrer for the given scope, copies writeType
 * and contextType into it, visits the node and returns that inferrer's list, so the caller's
 * results are never mixed with the child's. Symbol types come from JSAssistSymbolTypeInferrer, and
 * index members and globals come from the JSIndexQueryHelper. A static chain of ITypeConvertor
 * objects may add types for every call and property access. A type added while writeType is false
 * also pulls in the prototype types of the scope symbol that its dotted name leads to.
 */
package io.dcloud.editor.js.contentassist.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.html.VueInstance;
import com.prirovio.language.html.VuePage;
import com.prirovio.language.js.JSVueForNode;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.core.GetPropertor;
import io.dcloud.core.IFilter;
import io.dcloud.core.logging.IdeLog;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.JSTypeConstants;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.FunctionTypeElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ReturnTypeElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.convertor.ClientDBTypeConvertor;
import io.dcloud.editor.js.convertor.ConvertorContext;
import io.dcloud.editor.js.convertor.DOMTypeConvertor;
import io.dcloud.editor.js.convertor.JQueryTypeConvertor;
import io.dcloud.editor.js.inferencing.ITypeConvertor;
import io.dcloud.editor.js.inferencing.JSNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSObjectPropertiesCollector;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSSimpleNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSSymbolTypeInferrer;
import io.dcloud.editor.js.inferencing.JSTypeMapper;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSEmptyNode;
import io.dcloud.editor.js.parsing.ast.JSFromClauseNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetElementNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSGroupNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSImportSpecifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSMethodNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSNumberNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSReturnNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.ast.JSWithNode;
import io.dcloud.editor.js.sdoc.model.ClassType;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.editor.js.sdoc.model.ExtendsTag;
import io.dcloud.editor.js.sdoc.model.FunctionType;
import io.dcloud.editor.js.sdoc.model.ParamTag;
import io.dcloud.editor.js.sdoc.model.Tag;
import io.dcloud.editor.js.sdoc.model.TagType;
import io.dcloud.editor.js.sdoc.model.Type;
import io.dcloud.editor.js.sdoc.parsing.SDocParser;
import io.dcloud.index.core.IndexManager;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.eclipse.core.runtime.Path;

public class JSAssistNodeTypeInferrer extends JSNodeTypeInferrer<TypeElement> {

	/**
	 * When true, addType skips addParentTypes. The flag is copied into every child inferrer made
	 * by getTypes and into symbol inferrers as their write-sub-type setting.
	 */
	protected boolean _writeType;
	/**
	 * Accumulated result of one inference. addType keeps it free of entries that are equal to one
	 * already present, so each distinct element is expanded only once.
	 */
	protected List<TypeElement> _typeElements = new ArrayList<TypeElement>(5);
	/**
	 * Static, so every instance shares this one node. The currentNode constructor and
	 * setCurrentNode overwrite it for all of them.
	 */
	protected static JSNode _currentNode = null;
	
	/**
	 * Filled once in the static initializer. visit(JSInvokeNode) and visit(JSGetPropertyNode) run
	 * every convertor in list order and add each non-empty result. A convertor that throws is
	 * logged and the loop moves on to the next one.
	 */
	private static List<ITypeConvertor> convertors = new ArrayList<ITypeConvertor>();
	/**
	 * Maps a module specifier string to the type name created for it. It is read by the require
	 * convertor, by visit(JSImportDeclarationNode) for "@" specifiers, and for the resolved module
	 * path of any import.
	 */
	public static Map<String, String> QUICK_APP_MODULES = new HashMap<String, String>();
	
    /**
     * Built in the constructor from this document and project. It is passed to every convertor,
     * and visit(JSImportDeclarationNode) uses its location and index to resolve imports.
     */
    private ConvertorContext context = null;
    /**
     * Type name to use for `this`. The value "Vue" selects the Vue branch of visit(JSThisNode). It
     * is copied into child inferrers and symbol inferrers.
     */
    private String contextType = null;
	
	static {
		// Results from the convertors are added in this order, which sets the order in which their
		// types appear in the result list.
		convertors.add(new ClientDBTypeConvertor());
		convertors.add(new DOMTypeConvertor());
		convertors.add(new JQueryTypeConvertor());
    	// Handles `require(...)` calls with exactly one string literal argument. A mapped
    	// specifier gives its type; for example, require("@system.router") yields Router. Any
    	// other text is resolved against the document location and yields "<id>.exports". The id
    	// is the project-relative module id for a local module, or the raw text otherwise.
    	convertors.add(new ITypeConvertor() {
			@Override
			public List<TypeElement> convert(ConvertorContext context, JSInvokeNode node, List<TypeElement> typeElements) {
				List<TypeElement> types = new ArrayList<TypeElement>();
				
				IParseNode child = node.getExpression();
				if(child instanceof JSIdentifierNode && "require".equals(child.getNameNode().getName())){
					// The cast expects the arguments of an invoke node to be a JSArgumentsNode.
					JSArgumentsNode args = (JSArgumentsNode)node.getArguments();
					IParseNode[] children = args.getChildren();
					if(children != null && children.length == 1){
						IParseNode arg = children[0];
						if(arg instanceof JSStringNode){
							JSStringNode string = (JSStringNode)arg;
							String text = string.getString();
							if(JSAssistNodeTypeInferrer.QUICK_APP_MODULES.containsKey(text)){
								types.add(JSTypeUtil.createEmptyType(JSAssistNodeTypeInferrer.QUICK_APP_MODULES.get(text)));
							}else{
								// URI.resolve reads the text relative to the current document's
								// location, so "./util" becomes a sibling of the current file
								// before the local-module check.
								URI resolved = context.getLocation().resolve(text);
								String moduleId = text;
								if(JSTypeUtil.isLocalModule(resolved)) {
									moduleId = JSTypeUtil.getModuleId(context.getProject().getURI(), resolved);
								}
								types.add(JSTypeUtil.createEmptyType(moduleId + ".exports"));
							}
						}
					}
				}
				
				return types;
			}

			// This convertor only handles calls. Callers check every result with
			// CollectionsUtil.isEmpty inside a try block before adding anything.
			@Override
			public List<TypeElement> convert(ConvertorContext context, JSGetPropertyNode node,
					List<TypeElement> typeElements) {
				return null;
			}

			
		});
    	// Device API modules are keyed by their "@system" specifier and map to short type names.
    	QUICK_APP_MODULES.put("@system", "System");
    	QUICK_APP_MODULES.put("@system.app", "App");
    	QUICK_APP_MODULES.put("@system.router", "Router");
    	QUICK_APP_MODULES.put("@system.share", "Share");
    	QUICK_APP_MODULES.put("@system.prompt", "Prompt");
    	QUICK_APP_MODULES.put("@system.webview", "Webview");
    	QUICK_APP_MODULES.put("@system.notification", "Notification");
    	QUICK_APP_MODULES.put("@system.vibrator", "Vibrator");
    	QUICK_APP_MODULES.put("@system.channel", "Channel");
    	QUICK_APP_MODULES.put("@system.fetch", "Fetch");
    	QUICK_APP_MODULES.put("@system.request", "Request");
    	QUICK_APP_MODULES.put("@system.storage", "Storage");
    	QUICK_APP_MODULES.put("@system.file", "File");
    	QUICK_APP_MODULES.put("@system.barcode", "Barcode");
    	QUICK_APP_MODULES.put("@system.sensor", "Sensor");
    	QUICK_APP_MODULES.put("@system.clipboard", "Clipboard");
    	QUICK_APP_MODULES.put("@system.geolocation", "Geolocation");
    	QUICK_APP_MODULES.put("@system.calendar", "Calendar");
    	QUICK_APP_MODULES.put("@system.shortcut", "Shortcut");
    	QUICK_APP_MODULES.put("@system.network", "Network");
    	QUICK_APP_MODULES.put("@system.brightness", "Brightness");
    	QUICK_APP_MODULES.put("@system.battery", "Battery");
    	QUICK_APP_MODULES.put("@system.record", "Record");
    	QUICK_APP_MODULES.put("@system.volume", "Volume");
    	QUICK_APP_MODULES.put("@system.media", "Media");
    	
    	// Service modules are keyed by their "@service" specifier.
    	QUICK_APP_MODULES.put("@service", "Service");
    	QUICK_APP_MODULES.put("@service.push", "PushService");
    	QUICK_APP_MODULES.put("@service.account", "AccountService");
    	QUICK_APP_MODULES.put("@service.pay", "PayService");
    	QUICK_APP_MODULES.put("@service.stat", "StatService");
    	QUICK_APP_MODULES.put("@service.wxpay", "WxpayService");
    	QUICK_APP_MODULES.put("@service.alipay", "AlipayService");
    	QUICK_APP_MODULES.put("@service.share", "ShareService");
    	
    	// Three spellings of one path map to the same type. This lets an import match whether it
    	// is written with the "@/" prefix, with the "/index.js" suffix, or as the resolved project
    	// path.
    	QUICK_APP_MODULES.put("@/js_sdk/uni-clientDB/index.js", "Db");
    	QUICK_APP_MODULES.put("@/js_sdk/uni-clientDB", "Db");
    	QUICK_APP_MODULES.put("js_sdk/uni-clientDB", "Db");
        
    }
    
	/**
	 * The query helper is taken from the project for this document.
	 */
	public JSAssistNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
		this(scope, project, document, project.getJSIndexQueryHelper(document));
	}
	
	/**
	 * Also stores currentNode in the shared static field, replacing any node set through another
	 * instance.
	 */
	public JSAssistNodeTypeInferrer(JSScope scope, Project project, TextDocument document, JSNode currentNode) {
		this(scope, project, document);
		_currentNode = currentNode;
	}
	
	/**
	 * The ConvertorContext is built after super so that getDocument() returns the document passed
	 * in here.
	 */
	public JSAssistNodeTypeInferrer(JSScope scope, Project project, TextDocument document, JSIndexQueryHelper queryHelper) {
		super(scope, project, document, queryHelper);
		this.context = new ConvertorContext(getDocument(), project);
	}
	
	public boolean isWriteType() {
		return _writeType;
	}
	
	/**
	 * Sets the value of writeType
	 *
	 * @param value The value for writeType
	 */
	public void setWriteType(boolean value) {
		_writeType = value;
	}
	
	@Override
	protected void addParameterTypes(JSIdentifierNode paramNode) {
		IParseNode parent = paramNode.getParent();
		IParseNode grandparent = parent != null ? parent.getParent() : null;
		if(grandparent != null && (grandparent.getNodeType() == JSNodeTypes.FUNCTION
									|| grandparent.getNodeType() == JSNodeTypes.METHOD
									|| grandparent.getNodeType() == JSNodeTypes.ARROW_FUNCTION)) { 
			
			DocumentationBlock docs = ((JSNode)grandparent).getDocumentation();
			if(docs != null){
				String name = paramNode.getText();
				int index = paramNode.getIndex();
				List<Tag> params = docs.getTags(TagType.PARAM);
				// The tag list must have more entries than the parameter's index, but the match is
				// then made by name. For example, in function f(a, b) documented only with "@param
				// b", b has index 1 and the list size is 1, so nothing is added.
				if(params != null && params.size() > index){
					for(Tag pTag : params) {
						ParamTag param = (ParamTag)pTag;
						if(name.equals(param.getName())){
							for(Type parameterType : param.getTypes()){
								String type = parameterType.getName();
								// Doc type names pass through JSTypeMapper before being added, so
								// aliases are replaced by their mapped names.
								type = JSTypeMapper.getInstance().getMappedType(type);
								addType(type);
							}
						}
					}
	
				}
			}else{
				
				// Only reached when the grandparent is a JSFunctionNode with a non-empty name.
				// Methods and arrow functions go straight to the context switch below.
				if(grandparent instanceof JSFunctionNode) {
					// 获取函数名，去当前域中查找函数符号及其调用，
					// 通过函数调用的参数，获取当前参数的类型
					JSFunctionNode fNode = (JSFunctionNode)grandparent;
					
					if(fNode.getName()!= null && !(fNode.getName() instanceof JSEmptyNode)) {
						String funcName = fNode.getName().getText();
						// The scope at the function's own start offset is where its name is looked
						// up together with the calls recorded for it.
						JSScope scope = ParseUtil.getScopeAtOffset(fNode, fNode.getStart());
						JSPropertyCollection property = scope.getSymbol(funcName);
						if(property != null && !property.getCalls().isEmpty()) {
							// A FunctionTypeElement from a call contributes the parameter at this
							// parameter's index. Any other type has its name parsed as a function
							// signature by addParameterType.
							List<TypeElement> types = ParseUtil.getCallExpressTypes(property.getCalls(), scope, this);
							for(TypeElement type : types) {
								if(type instanceof FunctionTypeElement) {
									FunctionTypeElement funcType = (FunctionTypeElement)type;
									FunctionElement fElement = funcType.toFunction();
									List<ParameterElement> params = fElement.getParameters();
									if(CollectionsUtil.isNotEmpty(params) && paramNode.getIndex() < params.size()) {
										ParameterElement pElement = params.get(paramNode.getIndex());
										addTypes(pElement.getTypes());
									}
								} else {
									addParameterType(paramNode.getIndex(), type.getName());
								}
							}
						}
					}
				}
					
				// This runs whether or not call sites were found. The node that contains the
				// function decides which further sources apply.
				IParseNode grandGrandParent = grandparent.getParent();
				if(grandGrandParent != null) {
					switch(grandGrandParent.getNodeType()) {
					// A function assigned to something, as in `x.onload = function(e){}`. The
					// types of the left side are parsed as function signatures, and the parameter
					// at this index is taken from them.
					case JSNodeTypes.ASSIGN:
					{	
						JSAssignmentNode assignNode = (JSAssignmentNode)grandGrandParent;
						// The left side is typed in the parent of _scope. With no parent scope
						// nothing is added.
						if(_scope.getParentScope() != null) {
							List<TypeElement> types = getTypes(assignNode.getLeftHandSide(), _scope.getParentScope());
							for(TypeElement type : types) {
								addParameterType(paramNode.getIndex(), type.getName());
							}
						}
					}
					break;
					// A function passed as an argument. The callee's function types give the
					// parameter at the function's position among the arguments
					// (grandparent.getIndex()). That parameter's declared type names are then
					// parsed as signatures at this parameter's index. For example, a callee
					// parameter declared Function(String, Number) gives Number to parameter 1.
					case JSNodeTypes.ARGUMENTS:
					{
						JSArgumentsNode arguNodes = (JSArgumentsNode)grandGrandParent;
						if(arguNodes.getParent() instanceof JSInvokeNode) {
							JSInvokeNode ivkNode = (JSInvokeNode)arguNodes.getParent();
							if(_scope.getParentScope() != null) {
								List<TypeElement> types = getTypes(ivkNode.getExpression(), _scope.getParentScope());
								for(TypeElement type : types) {
									if(type instanceof FunctionTypeElement) {
										FunctionTypeElement funcType = (FunctionTypeElement)type;
										FunctionElement func = funcType.toFunction();
										if(func != null) {
											int paramIndex = grandparent.getIndex();
											List<ParameterElement> params = func.getParameters();
											if(params.size() > paramIndex) {
												ParameterElement param = func.getParameters().get(paramIndex);
												List<String> typeNames = param.getTypes();
												for(String typeName : typeNames) {
													addParameterType(paramNode.getIndex(), typeName);
												}
											}
										}
									}
								}
							}
						}
					}
					break;
					// The invoke must sit inside a group node and have an argument at this
					// parameter's index. That argument is visited by this inferrer itself, so its
					// types land directly in the result.
					case JSNodeTypes.INVOKE:
					{
						// Vue.config[...](function(val){
						JSInvokeNode iNode = (JSInvokeNode)grandGrandParent;
						int pIndex = paramNode.getIndex();
						if(iNode.getParent() instanceof JSGroupNode && iNode.getArguments() != null && iNode.getArguments().getChildCount() > pIndex) {
							IParseNode node = iNode.getArguments().getChild(pIndex);
							addTypes(node);
						}
					}
					break;
					// A function that is the value of a declaration. The types ParseUtil gives the
					// declaration are parsed as signatures at this parameter's index.
					case JSNodeTypes.DECLARATION: {
						JSDeclarationNode declarNode = (JSDeclarationNode)grandGrandParent;
						List<TypeElement> declarationTypes = ParseUtil.getDeclarationType(declarNode, getProject(), getDocument());
						for(TypeElement type : declarationTypes) {
							addParameterType(paramNode.getIndex(), type.getName());
						}
					}
					break;
					// A function used as an object property value. The pair's value, or its name
					// when the value is null, is inferred at its own offset, and each key of the
					// resulting map is parsed as a signature.
					case JSNodeTypes.NAME_VALUE_PAIR: {
						JSNameValuePairNode namePairNode = (JSNameValuePairNode)grandGrandParent;
						IParseNode node = namePairNode.getValue() != null ? namePairNode.getValue() : namePairNode.getName();
						Map<String, List<ValueElement>> typeValues = ParseUtil.infererCurrentNodeType(node, node.getStartingOffset(), new ArrayList<ValueElement>(), getProject(), getDocument());
						if(CollectionsUtil.isNotEmpty(typeValues)) {
							for(String typeName : typeValues.keySet()) {
								addParameterType(paramNode.getIndex(), typeName);
							}
						}
					}
					break;
					default:
						break;
					}
				}
				
			}
		} else if(grandparent instanceof JSVueForNode) {
			JSVueForNode forNode = (JSVueForNode)grandparent;
			JSNode list = forNode.getList();
			if(list != null) {
				List<TypeElement> types = getTypes(list);
				for(TypeElement type : types) {
					if(JSTypeUtil.isArrayType(type.getName())) {
						type.setName(JSTypeUtil.getArrayElementType(type.getName()));
					}
					addType(type);
				}
			}
		}
	}
	
	
	/**
	 * Adds the type of the parameter at the given index of each function type parsed from typeName.
	 * @param paramIndex
	 * @param typeName
	 * @return the parsed types
	 */
	@SuppressWarnings("deprecation")
	protected List<Type> addParameterType(int paramIndex, String typeName) {
		List<Type> resultTypes = Collections.emptyList();
		if(StringUtil.isEmpty(typeName)) {
			return resultTypes;
		}
		try {
			SDocParser parser = new SDocParser();
			resultTypes = parser.parseType(typeName);
			if(!CollectionsUtil.isEmpty(resultTypes)) {
				for(Type resultType : resultTypes) {
					if(resultType instanceof FunctionType) {
						FunctionType functionType = (FunctionType)resultType;
						Type paramType = functionType.getParameterType(paramIndex);
						if(paramType != null) {
							String typeEl = JSTypeMapper.getInstance().getMappedType(paramType.getName());
							addType(typeEl);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return resultTypes;
	}
	
	@Override
	protected void addType(TypeElement type) {
		// AssistHelper.checkState runs before every addition, so every path into the result list
		// passes through it.
		AssistHelper.checkState();
		if(type == null) {
			return ;
		}
		// Equal elements are added only once. Because addParentTypes calls back into addType, this
		// check is also what ends the recursion once parent types start to repeat.
		if(!_typeElements.contains(type)) {
			_typeElements.add(type);
			if (!_writeType) {
				addParentTypes(type);
			}
		}
	}
	
	/**
	 * Splits the type name on dots and looks up the first segment as a symbol in _scope. It then
	 * walks nested properties for as long as each next segment exists. For "a.b.c", where a has a
	 * property b but b has no property c, the walk stops at a.b, and the types of a.b.prototype
	 * are added and recorded as parents of the element.
	 */
	protected void addParentTypes(TypeElement typeElement) {
		JSScope localScope = _scope;
		String type = typeElement.getName();
		if(localScope == null || StringUtil.isEmpty(type)) {
			return ;
		}
		String[] pkgs = type.split("\\.");
		String firstPkg = pkgs[0];
		// A name that starts with a dot, such as ".x", gives an empty first segment and is
		// skipped.
		if(StringUtil.isEmpty(firstPkg)) {
			return ;
		}
		JSPropertyCollection symbolTable = localScope.getSymbol(firstPkg);
		int i = 1;
		for(; i < pkgs.length && symbolTable != null && symbolTable.hasProperty(pkgs[i]); i++) {
			symbolTable = symbolTable.getProperty(pkgs[i]);
		}
				
		if(symbolTable != null) {
			JSAssistSymbolTypeInferrer symbolTypeInferrer = (JSAssistSymbolTypeInferrer)createSymbolTypeInferrer(localScope, getProject(), getDocument());
			// The symbol inferrer has its write-sub-type flag turned off before it reads the
			// "prototype" property.
			symbolTypeInferrer.setWriteSubType(false);
			symbolTypeInferrer.getSymbolPropertyElement(symbolTable, "prototype");
			List<TypeElement> types = symbolTypeInferrer.getTypeElements();
			for(TypeElement typeEl : types) {
				addType(typeEl);
				typeElement.addParentType(typeEl);
			}
		}
	}

	/**
	 * Empty names are ignored. Other names are normalized by validateTypeName and wrapped in an
	 * empty TypeElement, so string types go through the same duplicate check and parent expansion.
	 */
	protected void addType(String type) {
		if (StringUtil.isNotEmpty(type)) {
			type = JSTypeUtil.validateTypeName(type);
			addType(JSTypeUtil.createEmptyType(type));
		}
	}
	
	/**
	 * Unlike getTypes, this visits the node with this inferrer, so the node's types are added to
	 * this list and not returned separately.
	 */
	@Override
	protected void addTypes(IParseNode node) {
		if(node instanceof JSNode) {
			((JSNode)node).accept(this);
		}
	}
	
	@Override
	protected void addTypes(List<String> types) {
		if(types != null) {
			for(String type : types) {
				addType(type);
			}
		}
	}

	protected void addTypeElements(List<TypeElement> typeElements) {
		if(CollectionsUtil.isEmpty(typeElements)){
			return ;
		}
		for(TypeElement typeElement : typeElements){
			addType(typeElement);
		}
	}
	
	@Override
	public List<TypeElement> getTypes() {
		return CollectionsUtil.getListValue(_typeElements);
	}

	@Override
	public List<TypeElement> getTypes(IParseNode node) {
		return getTypes(node, _scope);
	}
	
	/**
	 * Collects the names of the node's types and skips elements whose name is empty.
	 */
	@Override
	public List<String> getTypeNames(IParseNode node) {
		List<String> types = new ArrayList<String>(2);

		List<TypeElement> typeElements = getTypes(node);
		if(typeElements != null && !typeElements.isEmpty()){
			for(TypeElement typeElement : typeElements) {
				if(StringUtil.isNotEmpty(typeElement.getName())){
					types.add(typeElement.getName());
				}
			}
		}
		return types;
	}
	
	/**
	 * Creates a new inferrer through createNodeTypeInferrer with the same query helper and the
	 * given scope. Only writeType and contextType are copied, so the child starts with an empty
	 * list and this inferrer's results stay untouched. A node that is not a JSNode gives an empty
	 * list.
	 */
	@Override
	public List<TypeElement> getTypes(IParseNode node, JSScope scope) {
		if(node instanceof JSNode) {
			JSAssistNodeTypeInferrer walker = (JSAssistNodeTypeInferrer)createNodeTypeInferrer(scope, getProject(), getDocument(), _queryHelper);
			walker.setWriteType(_writeType);
			walker.setContextType(contextType);
			walker.visit((JSNode)node);
			return walker.getTypes();
		}
		return Collections.emptyList();
	}

	/**
	 * Types a `new` expression. `new Proxy(...)` takes the types of its first argument. `new
	 * Name()` builds a type from the symbol's values. `new a.B()` uses a known scope type or the
	 * callee's return types. Any other callee contributes its own types.
	 */
	@Override
	public void visit(JSConstructNode node) {
		AssistHelper.checkState();
		IParseNode child = node.getExpression();
		if("Proxy".equals(child.getText())) {
			IParseNode args = node.getArguments();
			if(args != null && args.getChildCount() > 0) {
				JSNode proxyNode = (JSNode)args.getFirstChild();
				addTypes(proxyNode);
			}
		} else if(child instanceof JSIdentifierNode) {
		
			// Breadth-first over the constructor name and its @extends parents. Each polled name
			// is processed once. For example, function B documented with @extends A adds type B
			// with parent A, and A is processed next in the same loop.
			String name = child.getText();
			// 确保属性集合只会被遍历一次。
			Queue<String> queueTypes = new LinkedList<String>();
			Set<String> visitedTypes = new HashSet<String>();
			queueTypes.add(name);
			while(!queueTypes.isEmpty()) {
				String typeName = queueTypes.poll();
				if(visitedTypes.contains(typeName)) {
					continue;
				}
				visitedTypes.add(typeName);
				TypeElement type = new TypeElement();
				type.setName(typeName);
				JSSymbolTypeInferrer<TypeElement> symbolTypeInferrer = createSymbolTypeInferrer(_scope, getProject(), getDocument());
				JSPropertyCollection props = symbolTypeInferrer.getSymbolProperty(_scope.getObject(), typeName);
				if (props != null) {
					for (JSNode value : CollectionsUtil.getListValue(props.getValues())) {
						if(value instanceof JSFunctionNode){
							JSFunctionNode funcNode = (JSFunctionNode)	value;
							// The `this` symbol is looked up in the scope at the start of the
							// function body. Each of its properties, such as name from `this.name
							// = n`, becomes a property of the type being built.
							JSScope funcScope = ParseUtil.getScopeAtOffset(funcNode.getBody(), funcNode.getBody().getStartingOffset());
							
							JSSymbolTypeInferrer<TypeElement> symbolInferrer = createSymbolTypeInferrer(funcScope, getProject(), getDocument());
							JSPropertyCollection thisProperties = symbolInferrer.getSymbolProperty(funcScope.getObject(), "this");
							if(thisProperties!= null && thisProperties.hasProperties()){
								List<String> propertyNames = thisProperties.getPropertyNames();
								for(String propName : propertyNames){
									PropertyElement prop = symbolInferrer.getSymbolPropertyElement(thisProperties, propName);
									type.addProperty(prop);
								}
							}
								
							if(funcNode.getDocumentation() != null) {
								DocumentationBlock block = funcNode.getDocumentation();
								if(block.hasTag(TagType.EXTENDS)) {
									List<Tag> tags = block.getTags(TagType.EXTENDS);
									for(Tag tag : tags) {
										ExtendsTag extendsTag = (ExtendsTag)tag;
										for(Type eType : extendsTag.getTypes()) {
											type.addParentType(eType.getName());
											queueTypes.add(eType.getName());
										}
									}
								}
							}
						} else if(value instanceof JSClassNode) {
							type = symbolTypeInferrer.getClassType(props, value);
						} else if (value instanceof JSInvokeNode) {
							JSInvokeNode ivkNode = (JSInvokeNode)value;
							// A symbol whose value is a call whose expression prints as
							// "Vue.extend" also adds the Vue class type.
							if("Vue.extend".equals(ivkNode.getExpression().toString())) {
								addType(JSTypeUtil.getClassType("Vue"));
							}
						}
					}
				}
				// The type is added even when no symbol was found, so `new Unknown()` still yields
				// a type named Unknown.
				addType(type);
				
				// For `new Vue(...)`, the option objects are merged into vueOptions, which keeps
				// growing across keys. A "$data" property of type Object is attached whose return
				// type "Vue.$data" has one property per data entry, typed by
				// JSSimpleNodeTypeInferrer. The type is already in the result list, so these
				// properties appear on that same element.
				if ("Vue".equals(typeName)) {
				    Map<String, JSObjectNode> options = VuePage.getVueInstanceOptions(node, false);
				    Map<String, JSNode> vueOptions = new HashMap<String, JSNode>();
				    
				    if (options != null) {
				        for (String key : options.keySet()) {
				            JSObjectNode optionNode = options.get(key);
				            
				            vueOptions.putAll(optionNode.getProperties());
				            
				            PropertyElement propertyElement = new PropertyElement();
				            propertyElement.addType("Object");
				            propertyElement.setName("$data");
				            type.addProperty(propertyElement);
				            
				            TypeElement vueDataType = new TypeElement();
				            vueDataType.setName("Vue.$data");
				            Map<String, JSNode> datas = (new VueInstance(vueOptions)).getDatas();
				            for (String data : datas.keySet()) {
				                PropertyElement dataElement = new PropertyElement();
	                            
				                dataElement.setName(data);
				                JSSimpleNodeTypeInferrer simpleInferrer = new JSSimpleNodeTypeInferrer(
				                        _scope, getProject(), getDocument());
				                for (String t : simpleInferrer.getTypeNames(datas.get(data))) {
				                    dataElement.addType(t);
				                }
				                vueDataType.addProperty(dataElement);
				            }
				            
				            ReturnTypeElement rtnType = new ReturnTypeElement();
	                        
				            rtnType.setTypeElement(vueDataType);
				            propertyElement.addType(rtnType);
				        }
				    }
				}
			}
		} else if(child instanceof JSGetPropertyNode) {
			// The dotted callee name is checked as a known scope type first. When it is known, its
			// property collection fills a new element of that name.
			String typeName = child.toString();
			if(_scope.hasType(typeName)){
				JSPropertyCollection props = _scope.getTypePropertyCollection(typeName);
				TypeElement typeElement = new TypeElement();
				typeElement.setName(typeName);
				JSTypeUtil.applyPropertyCollection(typeElement, props, getProject(), getDocument());
				
				addType(typeElement);
			} else {
				// Otherwise the callee's types are resolved. Explicit return types are added; if
				// there are none, the name is parsed as a function signature, and its return types
				// or its class type are added.
				List<TypeElement> typeEls = getTypes(child);
				if(!CollectionsUtil.isEmpty(typeEls)) {
					for(TypeElement typeEl : typeEls) {
						if(!CollectionsUtil.isEmpty(typeEl.getReturnTypes())) {
							List<ReturnTypeElement> returnTypes = typeEl.getReturnTypes();
							for(ReturnTypeElement returnType : returnTypes) {
								addType(returnType.getTypeElement());
							}
						} else {
							try {
								List<Type> functionTypes = JSTypeUtil.getFunction(typeEl.getName());
								if(!CollectionsUtil.isEmpty(functionTypes)) {
									for(Type fType : functionTypes) {
										if(fType instanceof FunctionType) {
											FunctionType functionType = (FunctionType)fType;
											if(!CollectionsUtil.isEmpty(functionType.getReturnTypes())) {
												List<Type> returnTypes = functionType.getReturnTypes();
												for(Type returnType : returnTypes) {
													addType(returnType.getName());
												}
											}
										} else if(fType instanceof ClassType) {
											ClassType clazzType = (ClassType)fType;
											if(clazzType.getType() != null) {
												addType(clazzType.getType().getName());
											}
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// The callee's own types are added as well, once per loop pass. The
						// duplicate check in addType turns repeats into no-ops.
						addTypeElements(typeEls);
					}
				} else {
					// With no callee types at all, the dotted text itself becomes the type name.
					addType(typeName);
				}
			}
		} else {
			// Any other callee expression, such as a call or group, contributes its own types
			// unchanged.
			List<TypeElement> typeElements = getTypes(child);
			addTypeElements(typeElements);
		}
	}

	/**
	 * Types `this`. In Vue mode or a single-file component, a `this` symbol caches the result: the
	 * types from the symbol inferrer, Vue, and an Object built from the Vue options. With another
	 * contextType, a local `this` symbol caches that type. Outside Vue mode, the containing
	 * function then adds its name, an object-literal type, or Window.
	 */
	@Override
	public void visit(JSThisNode node) {
		AssistHelper.checkState();
		String cacheSymbolName = "this";
		JSParseRootNode rootNode = (JSParseRootNode) node.getRootNode();
        if ("Vue".equals(this.contextType) || rootNode.isSFC()) {
                JSAssistSymbolTypeInferrer symbolInferrer = (JSAssistSymbolTypeInferrer) createSymbolTypeInferrer(_scope, getProject(), getDocument());
                symbolInferrer.setContextType(contextType);
                symbolInferrer.setWriteSubType(_writeType);
                JSPropertyCollection thisSymbol = symbolInferrer.getSymbolProperty(_scope.getObject(), cacheSymbolName);

                // The cached types are reused only when the symbol is marked visited and already
                // has types.
                if (thisSymbol != null && thisSymbol.isVisited() && thisSymbol.hasTypes()) {
                    addTypeElements(thisSymbol.getTypes());
                    addTypes(thisSymbol.getTypeNames());
                    return;
                }

                symbolInferrer.getSymbolPropertyElement(_scope.getObject(), cacheSymbolName);
                List<TypeElement> typeElements = symbolInferrer.getTypeElements();
                addTypeElements(typeElements);

                // When no `this` symbol exists, a placeholder symbol at offset 0 is added to the
                // root's globals and marked visited, so the types added below have a symbol to be
                // stored on.
                if (thisSymbol == null) {
                    rootNode.getGlobals().addSymbol(cacheSymbolName, new JSEmptyNode(0));
                    thisSymbol = rootNode.getGlobals().getSymbol(cacheSymbolName);
                    thisSymbol.setVisited(true);
                }

                // add Vue Object type.
                addType("Vue");
                if (thisSymbol != null) {
                    thisSymbol.addType("Vue");
                }

                // collect the Vue options.
                Map<String, JSNode> options = new HashMap<>();
                // A single-file component takes its options from the root. Otherwise they come
                // from the enclosing `new Vue(...)` found by ParseUtil.getVueInstance, and the
                // options stay empty when there is none.
                if (rootNode.isSFC()) {
                    options.putAll(VuePage.getVueOptions(rootNode));
                } else {
                    JSConstructNode cNode = ParseUtil.getVueInstance(node);
                    if (cNode != null) {
                        options.putAll(VuePage.getVueOptions(cNode));
                    }
                }

                // 构造 this 类型。
                TypeElement typeElement = new TypeElement();
                typeElement.setName("Object");
                for (Map.Entry<String, JSNode> entry : options.entrySet()) {
                    String name = entry.getKey();
                    JSNode valueNode = entry.getValue();
                    // A function option becomes a FunctionElement named after its key, with the
                    // node's documentation applied when it has any.
                    if (valueNode instanceof JSFunctionNode) {
                        FunctionElement fn = JSTypeUtil.processFunctionNode((JSFunctionNode) valueNode, getProject(),
                                getDocument());
                        fn.setName(name);
                        if (valueNode.getDocumentation() != null) {
                            JSTypeUtil.applyDocumentation(fn, valueNode, valueNode.getDocumentation());
                        }
                        typeElement.addProperty(fn);
                    } else {
                        PropertyElement prop = new PropertyElement();
                        prop.setName(name);
                        ReturnTypeElement rtnType = new ReturnTypeElement();
                        // Only the first inferred type of a non-function option becomes the
                        // property's return type. With no types, the return type element has no
                        // type element.
                        List<TypeElement> rtnTypes = getTypes(valueNode);
                        if (!rtnTypes.isEmpty()) {
                            rtnType.setTypeElement(rtnTypes.get(0));
                        }
                        prop.addType(rtnType);
                        typeElement.addProperty(prop);
                    }
                }

                addType(typeElement);
                if (thisSymbol != null) {
                    thisSymbol.addType(typeElement);
                }
            
        } else if (StringUtil.isNotEmpty(contextType)) {
            // The `this` symbol is looked up locally in the scope active at this node. On the
            // first visit it is created with contextType, marked visited and returned early on
            // later visits.
            JSScope localScope = getActiveScope(node.getStartingOffset());
            if(localScope.hasLocalSymbol(cacheSymbolName)){
            	JSPropertyCollection symbol = localScope.getLocalSymbol(cacheSymbolName);
            	if(symbol.isVisited()){
	            	addTypeElements(symbol.getTypes());
	            	addTypes(symbol.getTypeNames());
	            	return;
            	}
            }
            addType(contextType);
            localScope.addSymbol(cacheSymbolName, node);
            JSPropertyCollection symbol = localScope.getLocalSymbol(cacheSymbolName);
            symbol.addType(contextType);
            symbol.setVisited(true);
            
        } 
        // Also runs after the contextType branch when that branch did not return early. For
        // example, `this` inside function Person(){...} also gets type Person.
        if(!"Vue".equals(this.contextType) && !rootNode.isSFC()){
            // 处理 this 的继承类型。
            JSFunctionNode funcNode = ParseUtil.getContainerFunction(node);
    		if(funcNode != null){
    			IParseNode funcNameNode = funcNode.getName();
    			if(funcNameNode != null && !(funcNameNode instanceof JSEmptyNode)){
    				addType(funcNameNode.getText());
    			} else {
    				// For an anonymous function that is the value of an object literal property,
    				// the literal's properties are collected into one unnamed type. If the pair's
    				// parent is not an object node, nothing is added.
    				if(funcNode.getParent() instanceof JSNameValuePairNode) {
    					JSNameValuePairNode nameValueNode = (JSNameValuePairNode)funcNode.getParent();
    					if(nameValueNode.getParent() instanceof JSObjectNode) {
    						JSObjectNode objectNode = (JSObjectNode)nameValueNode.getParent();
    						TypeElement emptyType = new TypeElement();
    						
    						JSObjectPropertiesCollector objCollector = new JSObjectPropertiesCollector();
    						objCollector.visit(objectNode);
    						Map<String, JSNode> properties = objCollector.getProperties();
    						for(Map.Entry<String, JSNode> prop : properties.entrySet()) {
    							PropertyElement propEl = null;
    							if(prop.getValue() instanceof JSFunctionNode) {
    								propEl = new FunctionElement();
    							} else {
    								propEl = new PropertyElement();
    							}
    							// In a project with the QuickApp nature, the "data" property adds
    							// its value's types directly to the result instead of becoming a
    							// property of the object type.
    							if(getProject().hasNature("QuickApp") && "data".equals(prop.getKey())) {
    								addTypeElements(getTypes(prop.getValue()));
    							} else {
    								JSSimpleNodeTypeInferrer simpleInferrer = new JSSimpleNodeTypeInferrer(_scope, getProject(), getDocument());
    								List<String> typeNames = simpleInferrer.getTypeNames(prop.getValue());
    					    		for(String typeName : typeNames) {
    					    			// Each simple type name of the value is applied as the
    					    			// property's signature. Documentation from the value node
    					    			// and the key as name follow.
    					    			JSTypeUtil.applySignature(propEl, typeName);
    					    		}
    					    		
        							JSTypeUtil.applyDocumentation(propEl, Arrays.asList(prop.getValue()));
    								propEl.setName(prop.getKey());
    								emptyType.addProperty(propEl);
    							}
    						}
    						addType(emptyType);
    					}
    				} else {
    					// An anonymous function whose parent is not a name/value pair, such as a
    					// callback argument, gives `this` the type Window.
    					addType("Window");
    				}
    			}
    		} else {
    			// 页面应用的根类型为 Window.
    			if (StringUtil.isNotEmpty(contextType)) {
    				addType(contextType);
    			} else {
    				addType("Window");
    			}
    		}
        }
    }

	@Override
	public void visit(JSArrowFunctionNode node) {
		// Arrow functions yield a bare Function type. Unlike visit(JSFunctionNode), no return
		// types are collected.
		TypeElement typeElement = JSTypeUtil.createEmptyType("Function");
		addType(typeElement);
	}

	@Override
	public void visit(JSMethodNode node) {
		// Methods are typed exactly like function nodes.
		visit((JSFunctionNode) node);
	}
	
	@Override
    public void visit(JSFunctionNode node) {
		AssistHelper.checkState();
        // The Function element is added first and then filled with return types. Because the list
        // holds this same object, the added entries show up in the result.
        TypeElement typeElement = JSTypeUtil.createEmptyType("Function");
        addType(typeElement);
        
        // Return expressions are typed in the scope active at the start of the body, so they see
        // the function's locals.
        JSScope scope = getActiveScope(node.getBody().getStartingOffset());
        
        for(JSReturnNode returnValue : node.getReturnNodes()) {
        	IParseNode expression = returnValue.getExpression(); 
        	// A bare `return;` is skipped. Each type of a non-empty return expression becomes one
        	// ReturnTypeElement; for example, `return {a:1}` adds an Object return type with
        	// property a.
        	if(!expression.isEmpty()) {
        		List<TypeElement> typeElements = getTypes(expression, scope);

				if(CollectionsUtil.isEmpty(typeElements)){
					continue;
				}
				for(TypeElement typeEl : typeElements){
					ReturnTypeElement returnType = new ReturnTypeElement();
					returnType.setType(typeEl.getName());
					returnType.setTypeElement(typeEl);
					typeElement.addReturnType(returnType);
				}
        		
        	}
        }
    }
    
	@SuppressWarnings("deprecation")
	@Override
	public void visit(JSGetElementNode node) {
		// 处理索引下标操作
		AssistHelper.checkState();
		IParseNode lhs = node.getLeftHandSide();
		// Only a jQuery or $ type indexed by the literal 0 gives HTMLElement. Other indices on
		// those types add nothing.
		if(lhs instanceof JSNode) {
			for(TypeElement type : getTypes(lhs)) {
				// 处理 $(".sadfas")[0] 的操作
				if("jQuery".equals(type.getName()) || "$".equals(type.getName())) {
					if(node.getRightHandSide() instanceof JSNumberNode) {
						JSNumberNode numNode = (JSNumberNode)node.getRightHandSide();
						String indexStr =numNode.getText();
						if("0".equals(indexStr)) {
							addType("HTMLElement");
						}
					}
				} else {
					String typeString;
					// For an array type, a new element is named with the element type from
					// JSTypeUtil.getArrayElementType and copies the array element's properties.
					// Any non-array type is passed through unchanged.
					if((typeString = JSTypeUtil.getArrayElementType(type.getName())) != null){
						TypeElement object = new TypeElement();
						object.setName(typeString);
						for(PropertyElement prop : type.getProperties()){
							object.addProperty(prop);
						}
						addType(object);
					}else{
						addType(type);
					}
				}
			}
		}
	}
	
	/**
	 * Types `lhs.member`. The left side is typed first and all convertors run. Then each left-side
	 * type supplies the member from its own properties, or else from the index by mapped type
	 * name. The members found are turned into types by processProperties.
	 */
	@Override
	public void visit(JSGetPropertyNode node) {
		AssistHelper.checkState();
		IParseNode lhs = node.getLeftHandSide();
		if(lhs instanceof JSNode) {
			IParseNode rhs = node.getRightHandSide();
			String memberName = rhs.getText();
 			
			// add typeElements from lhs
			List<TypeElement> typeElements = getTypes(lhs);
			
			for(ITypeConvertor convertor : convertors) {
				try {
					List<TypeElement> resultTypes = convertor.convert(context, node, typeElements);
					if (!CollectionsUtil.isEmpty(resultTypes)) {
						addTypeElements(resultTypes);
					}
				} catch (Exception e) {
					IdeLog.logError(null, e);
				}
			}
			
			if(!CollectionsUtil.isEmpty(typeElements)){
				for(TypeElement typeElement : typeElements){
					
					Collection<PropertyElement> properties = new ArrayList<PropertyElement>(2);
					// 获取属性类型
					// 从查询类型
					if(typeElement != null)
					{
						PropertyElement prop = typeElement.getProperty(memberName);
						boolean findProperty = false;
						if(prop != null)
						{
							properties.add(prop);
							findProperty = true;
						}
						
						if(!findProperty && StringUtil.isNotEmpty(typeElement.getName())) {
							String typeName = typeElement.getName();
							typeName = JSTypeMapper.getInstance().getMappedType(typeName);
							// For `$.x` or `jQuery.x`, where the left side maps to the jQuery
							// function type, the lookup uses the jQuery class type.
							if(JSTypeConstants.FUNCTION_JQUERY.equals(typeName) && (lhs instanceof JSIdentifierNode)  && ("$".equals(lhs.getText()) || "jQuery".equals(lhs.getText()))) {
								typeName = JSTypeConstants.CLASS_JQUERY;
							}
							
							properties.addAll(_queryHelper.getTypeMembers(getProject().getIndex(), typeName, memberName));
							
							// For a Promise generic type name, the members found are adapted by
							// applyPromiseGenericType.
							if(JSTypeUtil.isPromiseGenericType(typeName)) {
								JSTypeUtil.applyPromiseGenericType(typeName, properties);
							}
						}
					}
					processProperties(node, memberName, properties);
				}
			}
			// Only when nothing at all was added, including by the convertors, is the member
			// looked up by name across the whole index. The lookup is used only when it returns
			// between 1 and 10 candidates.
			if(CollectionsUtil.isEmpty(getTypes())) {
				Collection<PropertyElement> properties = _queryHelper.getPossibleProperties(getProject().getIndex(), memberName);
				if(!CollectionsUtil.isEmpty(properties) && properties.size() <= 10) {
					processProperties(node, memberName, properties);
				}
			}
		}
	}

	/**
	 * A FunctionElement member becomes a FunctionTypeElement. A member without declared types adds
	 * its own name as a type; for example, a typeless member "length" adds a type named length.
	 * Otherwise its return types are added. The node argument is null when called from
	 * processWithExpress.
	 */
	protected void processProperties(JSGetPropertyNode node, String memberName,
			Collection<PropertyElement> properties) {
		if(!CollectionsUtil.isEmpty(properties)){
			for(PropertyElement property : properties){
				if(property instanceof FunctionElement) {
					// 处理函数类型
					FunctionElement function = (FunctionElement)property;
					addType(new FunctionTypeElement(function));
				} else {
					List<ReturnTypeElement> types = property.getTypes();
					if (types.isEmpty()) {
						addType(memberName);
					} else {
						addReturnType(types);
					}
				}
			}
		}
	}

	/**
	 * A resolved type element takes precedence over the entry's type name. Entries with neither
	 * are skipped.
	 */
	protected void addReturnType(List<ReturnTypeElement> types) {
		if(CollectionsUtil.isEmpty(types)) {
			return ;
		}
		for (ReturnTypeElement type : types) {
			if (type.getTypeElement() != null) {
				addType(type.getTypeElement());
			} else if(StringUtil.isNotEmpty(type.getType())) {
				addType(type.getType());
			}
		}
	}

	/**
	 * For `import { x } from "vue"`, the first child must be an identifier. The loop walks up to
	 * the nearest import declaration or the root. Vue properties named x are looked up first, then
	 * "Class<Vue>" members if there are none, and only function members are added. The loop stops
	 * at the first import declaration whatever its source.
	 */
	@Override
	public void visit(JSImportSpecifierNode node) {
		IParseNode importNode = node;
		String symbol = "";
		if (importNode.getChild(0) instanceof JSIdentifierNode) {
			symbol = importNode.getChild(0).getText();
		}
    	
		if (symbol.isEmpty()) {
			return;
		}
    	
		/* search specifier symbol */
		while (!(importNode instanceof JSParseRootNode)) {
			if (importNode instanceof JSImportDeclarationNode) {
				IParseNode targetNode = ((JSImportDeclarationNode) importNode).getFromNode();
				if (targetNode instanceof JSFromClauseNode && targetNode.getChildCount() > 0) {
					targetNode = targetNode.getChild(0);
					if (targetNode instanceof JSStringNode) {
						String text = ((JSStringNode)targetNode).getString();
						// The source comparison ignores case, so "Vue" and "vue" both match.
						if ("vue".equals(text.toLowerCase()) && _queryHelper != null) {
							Collection<PropertyElement> members = _queryHelper.getProperties(getIndex(), "Vue", symbol);
							if (members.size() == 0) {
								members = _queryHelper.getTypeMembers(getIndex(), "Class<Vue>", symbol);
							}
							for (PropertyElement member:members) {
								if (member instanceof FunctionElement) {
									addType(new FunctionTypeElement((FunctionElement) member));
								}
							}
						}
					}
				}
				break;
			}
			importNode = importNode.getParent();
		}
	}
	
	/**
	 * Types an import declaration from its source string. A mapped "@" specifier gives its type.
	 * "vue" gives the Vue globals, or plain Vue when there is no query helper. Any other source
	 * adds types from a declaration file under node_modules and project types registered for that
	 * name. Then, for every source, the module's resolved file path adds export types.
	 */
	@Override
	public void visit(JSImportDeclarationNode node) {
		JSNode from = node.getFromNode();
		if(from instanceof JSFromClauseNode) {
			JSFromClauseNode fromNode = (JSFromClauseNode)from;
			IParseNode value = fromNode.getFirstChild();
			if(value instanceof JSStringNode) {
				JSStringNode importModuleNode = (JSStringNode)value;
				
				String importModule = importModuleNode.getString();
				// Only "@" specifiers are looked up here. The map's plain-path keys are matched
				// later against the resolved module path.
				if(importModule.startsWith("@") && QUICK_APP_MODULES.containsKey(importModule)) {
					addType(JSTypeUtil.createEmptyType(QUICK_APP_MODULES.get(importModule)));
				} else if("vue".equals(importModule.toLowerCase())){
					if (_queryHelper != null) {
						Collection<PropertyElement> properties = _queryHelper.getGlobals(getIndex(), getProject(), getFileName(), "Vue");
						if(properties != null){
							for(PropertyElement property : properties){
								if(property instanceof FunctionElement) {
									// 处理函数类型
									FunctionElement function = (FunctionElement)property;
									addType(new FunctionTypeElement(function));
								} else {
									addTypes(property.getTypeNames());
								}
							}
						}
					} else {
						addType("Vue");
					}
				}else {
					// The path is relative to the project. Only a directory under node_modules is
					// searched for a declaration file.
					File file = getProject().getFile("node_modules/" + importModule);
					if(file.exists() && file.isDirectory()) {
						String dtsFile = IndexManager.instance().getDtsFile(file);
						if(dtsFile != null) {
							URI fileuri = new File(dtsFile).toURI();
							List<TypeElement> typeElements = _queryHelper.getTypes(getIndex(), fileuri);
							addTypeElements(typeElements);
						}
					}
					
					Collection<TypeElement> imports = _queryHelper.getProjectTypes(getIndex(), importModule);
					if(!imports.isEmpty()) {
						for(TypeElement type : imports) {
							addType(type);
						}
					}
				}
				
				// The import is resolved to a file, with .js, vue and nvue as the extensions
				// offered.
				URI moduleURI = ParseUtil.getImportModule(getProject().getURI(), context.getLocation(), node, ".js", "vue", "nvue");
		        
		        if (moduleURI != null) {
					URI relative = context.getIndex().getRelativeDocumentPath(moduleURI);
					// The index-relative path loses its extension and a trailing "/index" segment.
					// For example, utils/index.js becomes "utils" and adds both "utils.exports"
					// and "utils/index.exports", while a/b.js adds "a/b.exports" and
					// "a/b/index.exports".
					String module = Path.fromPortableString(relative.getPath()).removeFileExtension().toPortableString();
					if (module.endsWith("/index")) {
						module = Path.fromPortableString(module).removeLastSegments(1).toPortableString();
					}
			                
		            addType(JSTypeUtil.createEmptyType((module + ".exports")));
		            
		            addType(JSTypeUtil.createEmptyType((module + "/index.exports")));
		            
					if(QUICK_APP_MODULES.containsKey(module)){
						addType(JSTypeUtil.createEmptyType(QUICK_APP_MODULES.get(module)));
					}
				} else {
					// An import that cannot be resolved adds "<specifier>.exports".
					addType(importModule + ".exports");
				}
			}
		}
		
	}
	
    /**
     * Types an identifier. Members found on the types of enclosing with-expressions come first. A
     * local symbol is typed as a parameter or through the symbol inferrer. "window" gives Window
     * when it is not local. Any other name is looked up among the index globals. All properties
     * gathered become function types or their type names.
     */
    @Override
    public void visit(JSIdentifierNode node) {
    	AssistHelper.checkState();
    	String name = node.getText();
        
    	Collection<PropertyElement> properties = new ArrayList<PropertyElement>();

        processWithExpress(node);
        
    	if(_scope != null && _scope.hasSymbol(name)) {
    		IParseNode parent = node.getParent();
			if((parent != null) && ((parent.getNodeType() == JSNodeTypes.PARAMETERS)
					|| (parent.getNodeType() == 97))) { 
				addParameterTypes(node);
			} else {
				JSAssistSymbolTypeInferrer symbolInferrer = (JSAssistSymbolTypeInferrer)createSymbolTypeInferrer(_scope, getProject(), getDocument());
				symbolInferrer.setContextType(contextType);
				symbolInferrer.setWriteSubType(_writeType);
				PropertyElement property = symbolInferrer.getSymbolPropertyElement(name);
				// For "$" and "VueRouter", the index globals replace the local symbol's property.
				// The symbol inferrer's collected type elements are still added below.
				if (property != null && !CollectionsUtil.isEmpty(property.getTypeNames()) && !"$".equals(name) && !"VueRouter".equals(name)) {
					properties.add(property);
				} else {
					properties = _queryHelper.getGlobals(getProject().getIndex(), getProject(), getFileName(), name);
				}
				
				List<TypeElement> typeElements = symbolInferrer.getTypeElements();
				
				addTypeElements(typeElements);
			}
    	} else if("window".equals(name)) {
    		addType("Window");
    	} else {
    		properties = _queryHelper.getGlobals(getProject().getIndex(), getProject(), getFileName(), name);
    	}
		
		if(properties != null){
			for(PropertyElement property : properties){
				if(property instanceof FunctionElement) {
					// 处理函数类型
					FunctionElement function = (FunctionElement)property;
					addType(new FunctionTypeElement(function));
				} else {
					addTypes(property.getTypeNames());
				}
			}
		}
	}

	/**
	 * Runs only when no properties were found. It gathers every `name.x` access within the scope's
	 * range, takes one member name from the HashSet (so the choice is arbitrary), and adds the
	 * owning type of each index property with that name.
	 */
	protected void guessPossibleTypes(String name, Collection<PropertyElement> properties) {
		if(CollectionsUtil.isEmpty(properties)) {
			final Set<JSGetPropertyNode> propertiesNode = new HashSet<JSGetPropertyNode>();
			IParseNode body = (IParseNode)_scope.getRange();
			
			io.dcloud.parsing.util.ParseUtil.treeApply(body, new IFilter<IParseNode>() {

				@Override
				public boolean include(IParseNode item) {
					if(item instanceof JSGetPropertyNode) {
						JSGetPropertyNode getNode = (JSGetPropertyNode) item;
						if(name.equals(getNode.getLeftHandSide().toString())) {
							propertiesNode.add(getNode);
						}
					}
					return true;
				}
			}, false);
			Set<String> memberNames = new HashSet<String>();
			for(JSGetPropertyNode propertyNode : propertiesNode) {
				String rhsText = propertyNode.getRightHandSide().getText();
				if(StringUtil.isEmpty(rhsText)) {
					continue;
				}
				memberNames.add(rhsText);
			}
			
			if(!CollectionsUtil.isEmpty(memberNames)) {
				String firstName = memberNames.iterator().next();
				Collection<PropertyElement> props = _queryHelper.getPossibleProperties(getProject().getIndex(), firstName);
				Set<String> possibleTypes = new HashSet<String>();
				for(PropertyElement prop : props) {
					possibleTypes.add(prop.getOwningType());
				}
				memberNames.remove(firstName);
				
				for(String possibleType : possibleTypes) {
					addType(possibleType);
				}				
			}
		}
	}
	
	/**
	 * For each with-statement around the identifier, from ParseUtil.getContainingWithNodes, the
	 * with-expression is typed in the scope at that expression. The identifier is then looked up
	 * as a member of each type, own properties first and otherwise from the index. So inside `with
	 * (obj) { x }`, the member x of obj's types contributes.
	 */
	protected void processWithExpress(JSIdentifierNode node) {
		String name = node.getText();
		Queue<JSWithNode> withNodes = ParseUtil.getContainingWithNodes(node);
		while(!withNodes.isEmpty()) {
			JSWithNode withNode = withNodes.poll();
			if(withNode != null) {
				List<TypeElement> typeElements = getTypes(withNode.getExpression(), ParseUtil.getScopeAtOffset(withNode.getExpression(), withNode.getExpression().getStartingOffset()));
				
				if(!CollectionsUtil.isEmpty(typeElements)){
					for(TypeElement typeElement : typeElements){
						
						Collection<PropertyElement> props = new ArrayList<PropertyElement>(2);
						// 获取属性类型
						// 从查询类型
						if(typeElement != null)
						{
							PropertyElement prop = typeElement.getProperty(name);
							boolean findProperty = false;
							if(prop != null)
							{
								props.add(prop);
								findProperty = true;
							}
							
							if(!findProperty && StringUtil.isNotEmpty(typeElement.getName())) {
								String typeName = typeElement.getName();
								typeName = JSTypeMapper.getInstance().getMappedType(typeName);
								
								props.addAll(_queryHelper.getTypeMembers(getProject().getIndex(), typeName, name));
							}
						}
						processProperties(null, name, props);
					}
				}
			}
		}
	}

	/**
	 * Types a call from its callee's types. A FunctionTypeElement gives its return type names.
	 * Other types add their explicit return types or have their name parsed as a signature. The
	 * collected names are added at the end, after the convertors have run.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void visit(JSInvokeNode node) {
		AssistHelper.checkState();
		IParseNode child = node.getExpression();
		if (child instanceof JSNode) {
			List<String> types = new ArrayList<String>(2);
			
			List<TypeElement> typeElements = getTypes(child);
			
			for(ITypeConvertor convertor : convertors) {
				try {
					List<TypeElement> resultTypes = convertor.convert(context, node, typeElements);
					if (!CollectionsUtil.isEmpty(resultTypes)) {
						addTypeElements(resultTypes);
					}
				} catch (Exception e) {
					IdeLog.logError(null, e);
				}
			}
			
			if(!CollectionsUtil.isEmpty(typeElements)){
				for(TypeElement typeElement : typeElements){
					
					if(typeElement instanceof FunctionTypeElement) {
						FunctionTypeElement funcType = (FunctionTypeElement)typeElement;
						FunctionElement func= funcType.toFunction();
						if(func != null) {
						types.addAll(func.getReturnTypeNames());
						}
					} else {
						
						if (!CollectionsUtil.isEmpty(typeElement.getReturnTypes())) {
							addReturnType(typeElement.getReturnTypes());
						} else if(StringUtil.isNotEmpty(typeElement.getName())){
							try {
								List<Type> functionTypes = JSTypeUtil.getFunction(typeElement.getName());
								if(CollectionsUtil.isNotEmpty(functionTypes)) {
									for(Type functionType : functionTypes) {
										if(functionType instanceof FunctionType) {
											FunctionType fType = (FunctionType)functionType;
											if(!CollectionsUtil.isEmpty(fType.getReturnTypes())) {
												for(Type returnType : fType.getReturnTypes()) {
													types.add(returnType.getName());
												}
											} else {
												// A parsed function signature with no return types
												// counts as "void".
												types.add("void");
											}
										} else if(functionType instanceof ClassType) {
											// handle constructor function
											ClassType clazzType = (ClassType)functionType;
											if(clazzType.getType() != null) {
												types.add(clazzType.getType().getName());
											}
										} else {
											// A parsed type that is neither a function nor a class
											// contributes its source text as the name.
											types.add(functionType.toSource());
										}
									}
								}
							} catch (Exception e) {
								IdeLog.logError(null, e);
							}
						}
					}
				}
				if(types.contains("HTMLElement") || types.contains("Node") || types.contains("NodeList")) {
					addDomTypes(node, types);
				}
				for(String type : types) {
					addType(type);
				}
			}else {
				// With no callee types, a call at index 1 under an assignment (its right side, as
				// in `x = unknown()`) or under a property access (as in `unknown().y`) is typed as
				// Object.
				IParseNode parent = node.getParent();
				if(parent != null) {
					switch(parent.getNodeType()) {
					case JSNodeTypes.ASSIGN:
						if(node.getIndex() == 1) {
							addType("Object");
						}
						break;
					case JSNodeTypes.GET_PROPERTY:
						addType("Object");
					// The property-access case falls through to default, which only breaks.
					default :
						break;
					}
				}
				
			}
				
		}
	}
	
	protected void addDomTypes(JSInvokeNode ivkNode, List<String> domTypes) {
		if(ivkNode.getExpression() instanceof JSGetPropertyNode) {
			JSGetPropertyNode propsNode = (JSGetPropertyNode)ivkNode.getExpression();
			IParseNode lhs = propsNode.getLeftHandSide();
			List<String> instanceTypes = new ArrayList<String>(2);
			instanceTypes.addAll(getTypeNames(lhs));
			if(instanceTypes != null 
					&& !instanceTypes.isEmpty()
					&& !instanceTypes.contains("HTMLDocument") && instanceTypes.contains("Document")) {
				
			}
		}
	}
	
	/**
	 * An object literal becomes an Object type whose properties are filled from the literal by
	 * applyObjectPropertiesCollection.
	 */
	@Override
	public void visit(JSObjectNode node) {
		AssistHelper.checkState();
		TypeElement typeElement = new TypeElement();
		typeElement.setName("Object");
		
		JSTypeUtil.applyObjectPropertiesCollection(node, typeElement, getProject(), getDocument());
		 
		addType(typeElement);
	}

	/**
	 * The callee is typed in the given scope. Each function type with more parameters than index
	 * contributes the declared type names of the parameter at index, as empty types; for example,
	 * a callee f(a: String, b: Number) with index 1 gives Number. Non-function types contribute
	 * nothing.
	 */
	@Override
	public List<TypeElement> getArgumentTypes(JSInvokeNode ivkNode, int index, JSScope scope) {
		List<TypeElement> results = new ArrayList<TypeElement>();
		List<TypeElement> types = getTypes(ivkNode.getExpression(), scope);
		for (TypeElement type:types) {
			if (type instanceof FunctionTypeElement) {
				FunctionTypeElement fType = (FunctionTypeElement) type;
				FunctionElement func = fType.toFunction();
				if (func.getParameters().size() > index) {
					List<String> paramTypes = func.getParameters().get(index).getTypes();
					results.addAll(JSTypeUtil.createEmptyTypes(paramTypes));
				}
			}
		}
		
		return results;
	}
	
	/**
	 * Returns the static node shared by all instances.
	 */
	public JSNode getCurrentNode(JSNode currentNode) {
		return _currentNode;
	}

	public void setCurrentNode(JSNode currentNode) {
		_currentNode = currentNode;
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}
	
	@Override
	protected JSNodeTypeInferrer<TypeElement> createNodeTypeInferrer(
			JSScope scope, Project project, TextDocument symbolDocument, JSIndexQueryHelper queryHelper) {
		// Child inferrers are of this class, so sub-expressions typed through getTypes use the
		// same visit overrides.
		return new JSAssistNodeTypeInferrer(scope, project, symbolDocument, queryHelper);
	}

	@Override
	protected JSSymbolTypeInferrer<TypeElement> createSymbolTypeInferrer(
			JSScope localScope, Project project, TextDocument symbolDocument) {
		// The current writeType is fixed into each symbol inferrer when it is created.
		return new JSAssistSymbolTypeInferrer(localScope, project, symbolDocument, _writeType);
	}

	@Override
	public List<String> getTypeNames() {
		List<TypeElement> types = getTypes();
		if(CollectionsUtil.isEmpty(types)) {
			return Collections.emptyList();
		}
		// Names are gathered into a Set, so elements that share a name give one entry. The list
		// follows the set's iteration order.
		Set<String> typeNames = CollectionsUtil.getPropertyList(types, new GetPropertor<TypeElement, String>() {

			@Override
			public String getProperty(TypeElement obj) {
				return obj.getName();
			}
		});
		return new ArrayList<String>(typeNames);
	}

	@Override
	public TypeElement getGenericArrayType(TypeElement type) {
		// Renames the given element in place to the generic array form of its name and returns
		// that same object.
		type.setName(JSTypeUtil.createGenericArrayType(type.getName()));
		return type;
	}

	@Override
	protected TypeElement getGenericType(String typeName) {
		return JSTypeUtil.createEmptyType(typeName);
	}

	@Override
	protected String getTypeName(TypeElement type) {
		// A null element gives an empty name.
		if(type == null){
			return "";
		}
		return type.getName();
	}

	/**
	 * Builds one synthetic "Function" signature from the call's arguments, with one parameter per
	 * argument typed by that argument's inferred names. An argument with no names gets Object, so
	 * f(a, unknownValue) gives parameters (types of a, Object). A call with no arguments gives a
	 * Function with no parameters.
	 */
	@Override
	public Collection<TypeElement> getFunctionTypes(JSInvokeNode iNode, JSScope scope) {
		Collection<TypeElement> results = new ArrayList<TypeElement>();
		FunctionElement funcElement = new FunctionElement();
		funcElement.setName("Function");
		if(iNode.getArguments().hasChildren()) {
			for(IParseNode argNode : iNode.getArguments()) {
				List<String> typeNames = getTypeNames(argNode);
				ParameterElement pe = new ParameterElement();
				funcElement.addParameter(pe);
				if(CollectionsUtil.isEmpty(typeNames)) {
					pe.addType("Object");
				} else {
					for(String typeName : typeNames) {
						pe.addType(typeName);
					}
				}
			}
		}
		
		results.add(new FunctionTypeElement(funcElement));
		
		return results;
	}
	
}
