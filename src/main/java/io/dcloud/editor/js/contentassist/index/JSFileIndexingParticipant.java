/*
 * Builds the JavaScript content-assist index for one source file. The file is parsed, its global
 * scope is derived, and its symbols, lambdas, framework calls and module exports are turned into
 * TypeElement records. processParseResults drives every step in a fixed order. Each step writes
 * its types through writeIndex and appends them to the shared typeElementList. flushJSIndexCacher
 * then merges that list by type name. saveIndex and submitIndex hand the merged list to the
 * in-memory cache, and submitTypeElements serializes it with the shared static Kryo instance. The
 * isNeedReflush flag controls whether writing, clearing and merging happen at all.
 */
package io.dcloud.editor.js.contentassist.index;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.prirovio.core.stats.Stats;
import com.prirovio.index.service.ILocalIndexService;
import com.prirovio.index.service.IndexRequest;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.LibraryRequest;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.CommonModuleProcessor;
import com.prirovio.language.js.IModuleProcessor;
import com.prirovio.language.js.QuickAppModuleProcessor;
import com.prirovio.language.js.VueModuleProcessor;

import io.dcloud.build.util.BuildHelper;
import io.dcloud.core.IFilter;
import io.dcloud.core.build.BuildTerminateException;
import io.dcloud.core.logging.IdeLog;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.core.util.TimeLogUtils;
import io.dcloud.editor.js.JSMetadataLoader;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.index.inferencing.JSIndexNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.index.inferencing.JSIndexSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.model.AliasFunctionElement;
import io.dcloud.editor.js.contentassist.model.AliasPropertyElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.ReturnTypeElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSGetPropertyCollector;
import io.dcloud.editor.js.inferencing.JSObjectPropertiesCollector;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSTypeCollection;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.JSParseState;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSArrayNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSElementsNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.editor.js.sdoc.model.ExtendsTag;
import io.dcloud.editor.js.sdoc.model.Tag;
import io.dcloud.editor.js.sdoc.model.TagType;
import io.dcloud.editor.js.sdoc.model.Type;
import io.dcloud.index.core.AbstractRemoteFileIndexingParticipant;
import io.dcloud.index.core.BuildContextType;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.xpath.ParseNodeXPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Indexes Javascript reference data (e.g. types, members, etc)
 */
@SuppressWarnings(
{ "unused", "unchecked" })
public class JSFileIndexingParticipant extends AbstractRemoteFileIndexingParticipant
{
	// Compiled query that selects function nodes reached through an invoke child's group, or as a
	// child of the first invoke child of the node evaluated. It stays null if compilation fails in
	// the static block, and processLambdas checks for that.
	private static XPath LAMBDAS_IN_SCOPE;
	// Maps a lowercase file extension to the processor for that kind of module file. It is static,
	// so all instances share it, and each constructor call puts fresh processors in under the same
	// keys.
	private static Map<String,IModuleProcessor> fModuleProcessors = new HashMap<String,IModuleProcessor>();

	// Writes type and require records into the index; used by writeIndex and processRequires.
	private JSIndexWriter indexWriter;
	// Types collected during one indexing pass. It is cleared at the start of a pass only when
	// reflush is on, and appended to by almost every step. flushJSIndexCacher replaces it with its
	// merged form, and saveIndex and submitIndex pass it to the cache.
	private List<TypeElement> typeElementList;
	// When false, writeIndex writes nothing, the list is not cleared at the start of a pass, and
	// no merge happens at the end.
	private boolean isNeedReflush;
	private static Kryo kryo;

	public boolean isNeedReflush()
	{
		return isNeedReflush;
	}

	// Turning this off before processParseResults makes a pass append to the previous list instead
	// of replacing it.
	public void setNeedReflush(boolean isNeedReflush)
	{
		this.isNeedReflush = isNeedReflush;
	}
	// Runs once per class load: compiles the lambda query and configures the Kryo instance shared
	// by cache loading and submission.
	static
	{
		try
		{
			// On a well-formed tree this returns a list of function nodes, which processLambdas
			// casts to List<JSFunctionNode>.
			LAMBDAS_IN_SCOPE = new ParseNodeXPath("invoke/group/function|invoke[position() = 1]/function"); //$NON-NLS-1$ 
		}
		catch (JaxenException e)
		{
			// Only logged; the field stays null, and lambda processing then yields an empty list.
			IdeLog.logError(null, e);
		}
		kryo = new Kryo();
		// Uses this class's loader so that TypeElement and related classes named in serialized
		// data can be resolved when cached bytes are read back.
		kryo.setClassLoader(JSFileIndexingParticipant.class.getClassLoader());
		// With registration off, Kryo writes class names into the stream, so unregistered model
		// classes can still be written and read.
		kryo.setRegistrationRequired(false);
		// Auto-reset clears Kryo's reference tracking after each top-level read or write, so state
		// does not carry over between calls.
		kryo.setAutoReset(true);
	}

	public JSFileIndexingParticipant()
	{
		// Keys are lowercase because processParseResults lowercases the extension before the
		// lookup.
		fModuleProcessors.put("ux", new QuickAppModuleProcessor());//$NON-NLS-1$
		fModuleProcessors.put("nml", new QuickAppModuleProcessor());//$NON-NLS-1$
		fModuleProcessors.put("vue", new VueModuleProcessor());//$NON-NLS-1$
		fModuleProcessors.put("nvue", new VueModuleProcessor());//$NON-NLS-1$
		fModuleProcessors.put("js", new CommonModuleProcessor());//$NON-NLS-1$
		// Reflush is on by default, so a fresh participant writes and merges on every pass.
		isNeedReflush = true;
		indexWriter = new JSIndexWriter();
		typeElementList = new ArrayList<TypeElement>();
	}

	/**
	 * Return the global scope of a Javascript parse result, or null if the root is not a JS root node
	 * 
	 * @param root
	 * @param needSleep
	 * @param init
	 * @return
	 */
	protected JSScope getGlobals(IParseNode root, boolean needSleep, boolean init)
	{
		// Stays null for any root that is not a JS root node, and processParseResults then skips
		// all symbol-based steps.
		JSScope result = null;
		if (root instanceof JSParseRootNode)
		{
			JSParseRootNode rootNode = (JSParseRootNode) root;
			// These flags must be set before getGlobals so that the scope is built with them. The
			// delay flag follows the request's throttling setting.
			rootNode.setUtf8(true);
			rootNode.setDelay(needSleep);
			result = rootNode.getGlobals();
			if (needSleep)
			{
				// Throttled scope building is measured against a time gap, and this resets that
				// gap after the expensive step.
				BuildHelper.resetTimeGap();
			}
		}

		// reset the scope so that we lookup against all of the file globals
		if (init && result != null)
		{
			// Resets the scope so that later lookups see all of the file's globals and do not stay
			// limited to a previous position.
			result.reset();
		}

		return result;
	}

	private List<PropertyElement> processLambdas(Project project, JSScope globals, IParseNode node,
			TextDocument document)
	{
		// The immutable empty list is returned when nothing matches; a mutable list replaces it
		// only when at least one lambda is found.
		List<PropertyElement> result = Collections.emptyList();

		try
		{
			// get all lambdas defn at depth 1 from node
			Object queryResult = (LAMBDAS_IN_SCOPE != null) ? LAMBDAS_IN_SCOPE.evaluate(node) : null;

			if (queryResult != null)
			{
				@SuppressWarnings("unchecked")
				List<JSFunctionNode> functions = (List<JSFunctionNode>) queryResult;
				if (!functions.isEmpty())
				{
					result = new ArrayList<PropertyElement>();

					for (JSFunctionNode function : functions)
					{
						// Looks up the scope at the body's first offset, which is the lambda's own
						// scope, so that window assignments and parameter uses are resolved inside
						// it.
						JSScope scope = globals.getScopeAtOffset(function.getBody().getStartingOffset());
						result.addAll(processWindowAssignments(project, scope, document));
						result.addAll(processSDocs(project, scope, document));
						result.addAll(processLambdasArgs(project, scope, function, document));
						// The recursion passes the file globals, not the lambda scope, so nested
						// lambdas find their own scopes by offset. Recursion depth equals how
						// deeply lambdas are nested.
						result.addAll(processLambdas(project, globals, function.getBody(), document));
					}
				}
			}
		}
		catch (JaxenException e)
		{
			// Whatever was gathered before the query failed is still returned.
			IdeLog.logError(null, e);
		}

		return result;
	}

	protected Collection<? extends PropertyElement> processSDocs(Project index, JSScope scope, TextDocument document)
	{
		IRange range = scope.getRange();
		if (range instanceof IParseNode)
		{
			IParseNode parseNode = (IParseNode) range;
			for (IParseNode child : parseNode)
			{
				if (child instanceof JSNode)
				{
					JSNode node = (JSNode) child;
					DocumentationBlock block = node.getDocumentation();
					if (block != null)
					{
						if(block.hasTag(TagType.ALIAS)){

						}
						if(block.hasTag(TagType.CONSTRUCTOR)){
							
						}
					}
				}
			}
		}
		return Collections.emptyList();
	}

	// Matches each lambda parameter with the call-site argument at the same position. It infers
	// that argument's types and writes one TypeElement per type, holding the properties the lambda
	// body uses on the parameter. These types go to the index and to typeElementList.
	protected Collection<PropertyElement> processLambdasArgs(Project project, JSScope scope,
			JSFunctionNode function, TextDocument document)
	{
		if (function == null)
		{
			return null;
		}
		Collection<PropertyElement> results = new ArrayList<PropertyElement>();
		try
		{
			JSParametersNode paramsNode = (JSParametersNode) function.getParameters();
			// Assumes the function sits two levels below an invoke node. Any other shape throws on
			// the cast, and the catch below records it.
			JSInvokeNode ivkNode = (JSInvokeNode)function.getParent().getParent();
			JSArgumentsNode argsNode = (JSArgumentsNode)ivkNode.getArguments();
			for(IParseNode child:paramsNode.getChildren()){
				// Position links parameter and argument; for example, in (function(a, b){...})(x,
				// y) parameter a at index 0 pairs with x and b with y.
				int paramIndex =  paramsNode.getChildIndex(child);
				String propertyName = child.getText();
				IParseNode argNode = argsNode.getChild(paramIndex);
				// A parameter with no matching argument, or a scope with no parent, is skipped.
				if(argNode!=null&&scope.getParentScope()!=null){
					// The argument is an expression outside the lambda, so its type is inferred in
					// the enclosing scope.
					JSIndexNodeTypeInferrer typeInferrer = new JSIndexNodeTypeInferrer(scope.getParentScope(),project,document);
					typeInferrer.visit((JSNode) argNode);
					List<String> types = typeInferrer.getTypes();
					// The generic object-literal marker is dropped so that properties attach only
					// to named types.
					if (types != null && types.contains("ObjectLiteral")){
						types.remove("ObjectLiteral");
					}
					JSIndexSymbolTypeInferrer inferrer = new JSIndexSymbolTypeInferrer(scope,project,document);
					List<PropertyElement> properties = new ArrayList<PropertyElement>();
					// Gathers every property the lambda body reads or assigns on the parameter
					// name within the lambda's scope.
					JSPropertyCollection propertyCollect = inferrer.getSymbolProperty(scope.getObject(), propertyName);
					for (String type : types)
					{
						// The argument's types are added to the collection so that element
						// inference below sees them.
						propertyCollect.addType(type);
					}
					
					for(String prop: propertyCollect.getPropertyNames()){
						PropertyElement propEl = inferrer.getSymbolPropertyElement(propertyCollect, prop);
						if(propEl!=null){
							properties.add(propEl);
						}
					}
					if(!properties.isEmpty()){
						
						// Each type gets the same property list; for example, if the argument
						// infers as Foo and the body uses a.bar, a type Foo with property bar is
						// written.
						for(String type:types){
							TypeElement typeEl = new TypeElement();
							typeEl.setName(type);
							for(PropertyElement prop: properties){
								typeEl.addProperty(prop);
							}
							writeIndex(project.getIndex(), document.getURI(), typeEl);
							typeElementList.add(typeEl);
						}						
 					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including bad casts, is recorded in stats, and the method returns
			// normally.
			Stats.addExceptionInfo(e);
		}
		
		return results;
	}

	/**
	 * Add index information for the given parse result
	 * 
	 * @param request
	 * @param ast
	 * @param monitor
	 */
	public void processParseResults(IndexRequest request, IParseNode ast, IProgressMonitor monitor)
	{
		// Metadata must be present before inference, because the inferrers query it; this may
		// block until a loader job finishes.
		checkMetadataIndex(request);
		// Loads the project's cached index once per project URI before any type queries run.
		checkProjectIndex(request);
		
		SubMonitor sub = SubMonitor.convert(monitor, 80);
		TextDocument document = request.getDocument();
		
		TimeLogUtils log = TimeLogUtils.getTimeLog();
		// Without reflush, this pass appends to the types kept from the previous pass.
		if (isNeedReflush())
		{
			typeElementList.clear();
		}

		// The throttle flag from the request governs scope building, and init resets the scope.
		JSScope globals = getGlobals(ast, request.isNeedSleep(), true);
		log.logTaskCostTime("建立索引符号表",true);
		if (globals != null)
		{
			try
			{
				// Type-table and class types go into the list first, so the constructor step
				// further down also sees them.
				processTypeTable(globals, request, document);
				log.logTaskCostTime("处理索引类型表",true);
				processClassNode(globals, request, document);
				
				// Global type for this file; every top-level property, window member and lambda
				// result is added to it.
				TypeElement type = JSTypeUtil.createGlobalType(JSTypeUtil.getDefaultGlobalType());
				int i = 0;
				JSIndexSymbolTypeInferrer symbolInferrer = new JSIndexSymbolTypeInferrer(globals, getProject(request), document);
				// On a full build the inferrer runs in its global mode.
				symbolInferrer.setFullBuild(request.isNeedSleep());// 全局处理
				boolean isExportsModuleFile = io.dcloud.editor.js.contentassist.ParseUtil.isExportsModuleFile(ast); 
				
				// Files detected as export modules add no scope properties to the global type, but
				// window assignments and lambda results are still added below.
				if(!isExportsModuleFile){   
					List<PropertyElement> props = symbolInferrer.getScopeProperties();
					log.logTaskCostTime("获取全局属性 ",true);
					for (PropertyElement property : props)
					{
						// The counter must be stored back, because sleep returns the incremented
						// value.
						i = sleep(request, i);
						// Alias elements also add a copy under the alias name, and then the
						// original is added under its own name.
						processAliasPropertyElement(type, property);
						type.addProperty(property);
					}
				}
				
				i = 0;
				for (PropertyElement property : processWindowAssignments(getProject(request), globals, document))
				{
					i = sleep(request, i);
					processAliasPropertyElement(type, property);
					type.addProperty(property);
				}
				log.logTaskCostTime("处理Window赋值",true);
				
				i = 0;
				// Look for functions whose args create lambdas
				for (PropertyElement property : processLambdas(getProject(request), globals, ast, document))
				{
					i = sleep(request, i);
					processAliasPropertyElement(type, property);
					type.addProperty(property);
				}
				log.logTaskCostTime("处理闭包",true);
				// These steps record webview IDs, Vue components, Vue instances, Vuex stores and
				// router params, either as index entries or in typeElementList.
				processWebViewIDString(getProject(request).getIndex(), ast, document.getURI());
				log.logTaskCostTime("处理WebViewID",true);
				processVueComponentDefine(getProject(request), ast, document);
				processNewVueDefine(getProject(request), ast, document);
				processVuexStore(getProject(request), ast, document);
				processNewVueRouterDefine(getProject(request), ast, document);
				List<JSImportDeclarationNode> importNodes = new ArrayList<JSImportDeclarationNode>();
				// Collects every import declaration in the tree, whatever its depth.
				io.dcloud.parsing.util.ParseUtil.treeApply(ast, new IFilter<IParseNode>()
				{
					@Override
					public boolean include(IParseNode item)
					{
						if(item instanceof JSImportDeclarationNode){
							importNodes.add((JSImportDeclarationNode)item);
						}
						return true;
					}
				},true);
				JSIndexNodeTypeInferrer typeInferrer = new JSIndexNodeTypeInferrer(globals, getProject(request), document);
				for(JSImportDeclarationNode importNode: importNodes){
					typeInferrer.visit(importNode);
				}
				// Project-relative path of the file, used as the source of each global property;
				// for example, project file:/p/ and file file:/p/js/a.js give "js/a.js". It stays
				// null if relativizing throws.
				String relativizeLocation = null;
				try
				{
					URI projectURI = request.getProjectURI();
					URI fileURI = request.getIndexURI();
					relativizeLocation = projectURI.relativize(fileURI).toString();
				}
				catch (Exception e)
				{
				}
				i = 0;
				// Marks every global property as available in all user agents and tags it with the
				// file's relative path.
				for (PropertyElement property : type.getProperties())
				{
					i = sleep(request, i);
					
					property.setHasAllUserAgents();
					property.setSource(relativizeLocation);
				}
				
				// 按文件扩展名处理模块文件
				String fileExt = new Path(request.getIndexURI().getPath()).getFileExtension().toLowerCase();
				if (fModuleProcessors.containsKey(fileExt))
				{
					IModuleProcessor moduleProcessor = fModuleProcessors.get(fileExt);
					if (moduleProcessor != null)
					{
						// Each type the processor returns is written to the index and then added
						// to the shared list.
						List<TypeElement> types = moduleProcessor.processModule(getProject(request), globals, ast, document);
						for (TypeElement typeEl : types)
						{
							writeIndex(getIndex(request), document.getURI(), typeEl);
						}
						typeElementList.addAll(types);
					}
				}

				// 把所有 element 的构造函数放到 全局对象里面去
				for (TypeElement typeEl : typeElementList)
				{
					List<FunctionElement> constructors = typeEl.getConstructors();
					if (!constructors.isEmpty())
					{
						for (FunctionElement constructor : constructors)
						{
							type.addProperty(constructor);
						}
					}
				}
				log.logTaskCostTime("设置浏览器兼容性",true);
				// The global type is written only after all additions are done.
				writeIndex(getProject(request).getIndex(), document.getURI(), type);
				log.logTaskCostTime("写入索引",true);
				// 全局类反写回去
				typeElementList.add(type);
				// The symbol inferrer keeps the types it creates in a static store. They are
				// copied here and the store is cleared, so they do not carry into the next file's
				// pass.
				typeElementList.addAll(JSIndexSymbolTypeInferrer.getTypes());
				JSIndexSymbolTypeInferrer.clearTypes();
				
			}
			catch (BuildTerminateException e)
			{
				
			}
			finally
			{
				// 在最后部分做对于不是 exports 文件方法的处理，后续其他方法不要跟在后面
				processNonrecognitionType(getProject(request).getIndex(), document.getURI(), ast, request.isNeedSleep());
				log.logTaskCostTime("计算全提示",true);
			}
			// The merge runs after the finally block, so it also includes the property-access
			// type.
			if (isNeedReflush())
			{
				flushJSIndexCacher(getProject(request).getIndex(), document.getURI(), request.isNeedSleep());
			}
			log.logTaskCostTime("刷新内存中的语法库",true);
		}
		sub.done();
	}

	// Turns each class declaration bound to a global symbol into a type element and appends it to
	// the shared list.
	private void processClassNode(JSScope globals, IndexRequest request, TextDocument document)
	{
		JSAssistSymbolTypeInferrer symbolInferrer = new JSAssistSymbolTypeInferrer(globals, getProject(request), document, false);
		for (String localName : globals.getLocalSymbolNames())
		{
			JSPropertyCollection property = globals.getLocalSymbol(localName);
			for (JSNode value : property.getValues())
			{
				if (value instanceof JSClassNode)
				{
					typeElementList.add(symbolInferrer.getClassType(property, value));
				}
			}
		}
	}

	// Loads the serialized index for a project once: the read happens only when the cache has no
	// entry for the project URI and the request's own flag is false.
	protected void checkProjectIndex(IndexRequest request)
	{
		if(!JSIndexCacher.getInstance().getCacher().containsKey(request.getProjectURI().toString())&&!request.isHBuilder()){
			try {
				
				ILocalIndexService local = getLocalIndexService();
				// Returns null when nothing is stored; then nothing is cached, and the next
				// request tries again.
				byte[] contents = local.loadJavaScriptIndex(request.getProjectURI());
				if(contents!=null){
					ByteArrayInputStream bais = new ByteArrayInputStream(contents);
	            	Input input = new Input(bais);
	    			Object obj = kryo.readClassAndObject(input);
	    			// Only a map from project key to type-name-to-TypeElement maps is accepted;
	    			// any other object is ignored.
	    			if(obj instanceof Map){
	    				Map<String,Map<String, TypeElement>> map = (Map<String, Map<String, TypeElement>>) obj;
	    				JSIndexCacher.getInstance().getCacher().put(request.getProjectURI().toString(), map);
	    			}
	    			input.close();
				}
			} catch (Exception e) {
				// Failures leave the cache without an entry, so the load is retried on the next
				// request.
				e.printStackTrace();
			}
		}
	}

	// Blocks the indexing thread until the JS metadata cache exists, so inference can resolve
	// built-in types.
	public void checkMetadataIndex(IndexRequest request){
		if(!JSIndexCacher.getInstance().isExistCache("metadata:/js")){
			//查看有没有运行等待
			waitingForJavascriptMetadata();
		}
	}
	
	public void waitingForJavascriptMetadata() {
		// Asks the job manager for jobs in the family with this name.
		Job[] jobs = Job.getJobManager().find("JSMetadataLoader");
		Job loader = null;
		// Joins the loader when exactly one is found. With none, or with more than one, a new
		// loader is scheduled and joined.
		if(jobs!=null&&jobs.length==1){
			loader = jobs[0];
		}else{
			final JSMetadataLoader job = new JSMetadataLoader();
	        job.schedule();
	        loader = job;
		}
        try {
			// Blocks until the loader finishes. If interrupted, the trace is printed and indexing
			// goes on, possibly without metadata.
			loader.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	// Recursively finds calls of the form X.component(...) where X is an identifier or a call
	// result. It infers X's type in the file globals and keeps the call only if that type includes
	// Vue; for example, createApp(App).component(...) matches when the call infers as Vue.
	private void findVue3Component(Project project,IParseNode ast,TextDocument document, List<JSInvokeNode> invocations)
	{
		if(ast instanceof  JSInvokeNode){
			JSInvokeNode invokeNode = (JSInvokeNode) ast;
			IParseNode child = invokeNode.getExpression();
			if((child!=null&&child instanceof JSGetPropertyNode)){
				// Child 1 of the get-property node is the property name and child 0 is the
				// receiver.
				IParseNode propertyNode = child.getChild(1);
				if(propertyNode.getText().equals("component")){
					IParseNode node = child.getChild(0);
					if(node instanceof JSIdentifierNode||node instanceof JSInvokeNode){
						// Uses the globals of the node's own root, reset, so that the receiver is
						// inferred against all file symbols.
						JSScope scope = ((JSParseRootNode) node.getRootNode()).getGlobals();
						scope.reset();
						JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(scope,project,document);
						if(node instanceof JSIdentifierNode){
							inferrer.visit((JSIdentifierNode)node);
						}else if(node instanceof JSInvokeNode){
							inferrer.visit((JSInvokeNode)node);
						}
						
						List<String> types = inferrer.getTypeNames();
						if(types.contains("Vue")){
							invocations.add(invokeNode);
						}
					}
				}
			}
		}
		
		// Recursion continues into every child, including those of a matched call, so nested
		// registrations are also found.
		for (IParseNode childNode : ast.getChildren())
		{
			findVue3Component(project,childNode, document, invocations);// 进行递归操作
		}
	}

	// Records component names registered by string, as in Vue.component('my-comp', {...}). A
	// two-argument call also indexes the definition: an object literal is indexed as an HTML
	// component, and any other expression is indexed as a module component.
	private void processVueComponentDefine(Project project, IParseNode ast, TextDocument document)
	{
		List<JSInvokeNode> invocations = new ArrayList<JSInvokeNode>();
		// The text match finds calls spelled exactly Vue.component; the type-based search then
		// adds calls on receivers inferred as Vue.
		findInvokeNode(ast, invocations, CollectionsUtil.newSet("Vue.component")); //$NON-NLS-1$
		
		findVue3Component(project,ast,document,invocations);
		
		Collection<String> components = new HashSet<String>();
		for (JSInvokeNode ivkNode : invocations)
		{
			IParseNode args = ivkNode.getArguments();
			if (!args.isEmpty())
			{
				if (args.getFirstChild() instanceof JSStringNode)
				{
					// 对vue的注册组件进行索引
					// Vue.component('example-component-name', {...})
					JSStringNode compStr = (JSStringNode) args.getFirstChild();
					components.add(compStr.getString());
					// The definition is indexed only for exactly two arguments and when the node
					// is the parse root.
					if (args.getChildCount() == 2 && ast instanceof JSParseRootNode)
					{
						JSParseRootNode rootNode = (JSParseRootNode) ast;
						if(args.getLastChild() instanceof JSObjectNode){
							// 对html中的vue组件进行分析
							VueModuleProcessor.indexHTMLVueComponent(project, document, args, compStr);
						}else{
							VueModuleProcessor.indexVueComponent(project,document, rootNode,
									args.getLastChild(), compStr.getString());
						}
					}
				}
			}
		}
		// Names are deduplicated by the set and joined with commas, so 'a' and 'b' give "a,b" or
		// "b,a"; the set's order is not defined.
		String value = StringUtil.join(",", components); //$NON-NLS-1$

		// addIndex just requires category and value
		addIndex("js.vue.component", value); //$NON-NLS-1$
	}

	// For each new Vue(...), builds a Vue type from the options object. An import-bound store
	// whose exports have a Store property adds $store. mapState, mapActions and mapMutations calls
	// copy state, action and mutation members into the type. The el option of every such
	// constructor is also recorded.
	@SuppressWarnings("unchecked")
	private void processNewVueDefine(Project project, IParseNode ast, TextDocument document)
	{
		List<JSConstructNode> constructNodes = new ArrayList<JSConstructNode>();
		findConstructNode(ast, constructNodes, CollectionsUtil.newSet("Vue")); //$NON-NLS-1$
		Collection<String> newvues = new HashSet<String>();
		for (JSConstructNode node : constructNodes)
		{
			if ("Vue".equals(node.getChild(0).getText())) //$NON-NLS-1$
			{
				TypeElement vueType = new TypeElement();
				vueType.setName("Vue");//$NON-NLS-1$
				
				JSArgumentsNode argNode = (JSArgumentsNode) node.getArguments();
				JSObjectNode objectNode = argNode.getChild(0) instanceof JSObjectNode ? (JSObjectNode) argNode.getChild(0) : null;
				if (objectNode != null)
				{
					for (IParseNode parseNode : objectNode.getChildren())
					{
						if (parseNode instanceof JSNameValuePairNode)
						{
							JSNameValuePairNode nameValuePairNode = (JSNameValuePairNode) parseNode;
							IParseNode nameNode = null;
							// Shorthand pairs such as { store } have no value, so the name is
							// resolved to the expression it was assigned from.
							if (nameValuePairNode.getValue() == null)
							{
								nameNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(nameValuePairNode.getName());
							}
							else if ("store".equals(nameValuePairNode.getName().getText()))
							{

								nameNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(nameValuePairNode.getValue());
							}
							else
							{
								nameNode = nameValuePairNode.getValue();
							}
							
							if (nameNode instanceof JSImportDeclarationNode )
							{
								JSImportDeclarationNode importNode = (JSImportDeclarationNode) nameNode;
								JSNode fromNode = importNode.getFromNode();
								String refPath = fromNode.toString();
								// Quotes are removed only when both ends are quotes; for example,
								// './store' becomes ./store.
								if ((refPath.startsWith("\'") || refPath.startsWith("\"")) && (refPath.endsWith("\'") || refPath.endsWith("\""))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
								{
									refPath = refPath.substring(1, refPath.length() - 1);
								}
								URI refUri = document.getURI().resolve(refPath);
								refUri = project.getRelativeDocumentPath(refUri);
								// 获取js文件
								String moduleId = Path.fromPortableString(refUri.getPath()).removeFileExtension().toPortableString() + ".exports"; //$NON-NLS-1$
								JSIndexQueryHelper indexHelper = project.getJSIndexQueryHelper(document);
								Collection<TypeElement> typeElements = indexHelper.getTypes(project.getIndex(),moduleId,true);
								// If the first lookup finds nothing, the directory form is tried;
								// for example, a path ending store gives one ending
								// store/index.exports.
								if(typeElements.isEmpty()){
									moduleId = Path.fromPortableString(refUri.getPath()).removeFileExtension().toPortableString() + "/index.exports"; //$NON-NLS-1$
									typeElements = indexHelper.getTypes(project.getIndex(),moduleId,true);
								}
								for(TypeElement element : typeElements)
								{
									for(PropertyElement propertyElement: element.getProperties())
									{
										// A Store export marks the module as a Vuex store. $store
										// is then typed by the module ID, and empty placeholder
										// types are added for the three map helpers.
										if("Store".equals(propertyElement.getName()))
										{
											PropertyElement property = new PropertyElement();
											property.setName("$store");//$NON-NLS-1$
											property.addType(moduleId);
											vueType.addProperty(property);
											//为mapState\mapActions\mapMutations预留
											TypeElement mapStateElement = new TypeElement();
											mapStateElement.setName("mapState");  //$NON-NLS-1$
											typeElementList.add(mapStateElement);
											
											TypeElement mapActionsElement = new TypeElement();
											mapActionsElement.setName("mapActions"); //$NON-NLS-1$
											typeElementList.add(mapActionsElement);
											
											TypeElement mapMutationsElement = new TypeElement();
											mapMutationsElement.setName("mapMutations"); //$NON-NLS-1$
											typeElementList.add(mapMutationsElement);
										}
									}
								}
							}
							else if(nameNode instanceof JSInvokeNode)
							{
								String methodName = ((JSInvokeNode)nameNode).getExpression().getText();
								JSInvokeNode invokeNode = (JSInvokeNode)nameNode;
								if ("mapState".equals(methodName))  //$NON-NLS-1$
								{
									JSArgumentsNode argsNode = (JSArgumentsNode) invokeNode.getArguments();
									IParseNode argNode1 = argsNode.getChild(0);
									IParseNode eqNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(argNode1);
									if (eqNode instanceof JSImportDeclarationNode )
									{
										JSImportDeclarationNode importNode = (JSImportDeclarationNode) eqNode;
										JSNode fromNode = importNode.getFromNode();
										String refPath = fromNode.toString();
										if ((refPath.startsWith("\'") || refPath.startsWith("\"")) && (refPath.endsWith("\'") || refPath.endsWith("\""))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
										{
											refPath = refPath.substring(1, refPath.length() - 1);
										}
										URI refUri = document.getURI().resolve(refPath);
										refUri = project.getRelativeDocumentPath(refUri);
										// Unlike the store lookup above, this ID keeps the full
										// relative URI, extension included, and appends
										// ".exports.state".
										String moduleId = refUri.toString() + ".exports.state"; //$NON-NLS-1$
										JSIndexQueryHelper indexHelper = project.getJSIndexQueryHelper(document);
										Collection<TypeElement> typeElements = indexHelper.getTypes(project.getIndex(),moduleId,true);
										for(TypeElement typeElement: typeElements)
										{
											for(PropertyElement property:typeElement.getProperties())
											{
												vueType.addProperty(property);
											}
										}
									}
								}
								if ("mapMutations".equals(methodName) || "mapActions".equals(methodName))  //$NON-NLS-1$//$NON-NLS-2$
								{
									JSArgumentsNode argsNode = (JSArgumentsNode) invokeNode.getArguments();
									IParseNode argNode1 = argsNode.getChild(0);
									IParseNode eqNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(argNode1);
									if (eqNode instanceof JSImportDeclarationNode )
									{
										JSImportDeclarationNode importNode = (JSImportDeclarationNode) eqNode;
										JSNode fromNode = importNode.getFromNode();
										String refPath = fromNode.toString();
										if ((refPath.startsWith("\'") || refPath.startsWith("\"")) && (refPath.endsWith("\'") || refPath.endsWith("\""))) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
										{
											refPath = refPath.substring(1, refPath.length() - 1);
										}
										URI refUri = document.getURI().resolve(refPath);
										refUri = project.getRelativeDocumentPath(refUri);
										String moduleId = refUri.toString() + ".exports.actions"; //$NON-NLS-1$
										JSIndexQueryHelper indexHelper = project.getJSIndexQueryHelper(document);
										Collection<TypeElement> typeElements = indexHelper.getTypes(project.getIndex(),moduleId,true);
										// Action and mutation members are looked up under two IDs
										// and combined, so both helpers expose the same merged
										// set.
										typeElements.addAll(indexHelper.getTypes(project.getIndex(),refUri.toString() + ".exports.mutations",true)); //$NON-NLS-1$
										for(TypeElement typeElement: typeElements)
										{
											for(PropertyElement property:typeElement.getProperties())
											{
												vueType.addProperty(property);
											}
										}
									}
								}
							}
						}
					}
					typeElementList.add(vueType);
				}
			}
			// Runs for every matched constructor: the el selector string, if any, is collected,
			// and an empty result skips the constructor.
			IParseNode argNode = node.getArguments();
			if (!argNode.isEmpty())
			{
				// 根据构造参数设置新建vue的元素
				String element = findElementInConstruct(argNode);
				if (StringUtil.isEmpty(element))
				{
					continue;
				}
				newvues.add(element);
			}
		}
		String value = StringUtil.join(",", newvues); //$NON-NLS-1$

		// addIndex just requires category and value
		addIndex("js.vue.el", value); //$NON-NLS-1$
		// When the file constructs Vue at all, the Vue, Vuex and router library definitions are
		// requested for the project and router tags are processed.
		if(!constructNodes.isEmpty()){
			LibraryRequest req = new LibraryRequest();
			req.projectPath = project.getLocation();
			req.libraries = new String[]{"vue.2.x","vue.3.x","vuex.3.x","vuerouter.3.x"};  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			LanguageServer.addLibraries(req);
			VueModuleProcessor.processVueRouterTag(project, document);
		}
	}

	// For new VueRouter({ routes: ... }), reads the path string of the first route object. Each
	// segment starting with a colon becomes a String property of a new Route.params type. That
	// type is added as a return type to the params property of each indexed Route type.
	@SuppressWarnings("unchecked")
	private void processNewVueRouterDefine(Project project, IParseNode ast, TextDocument document)
	{
		List<JSConstructNode> constructNodes = new ArrayList<JSConstructNode>();
		findConstructNode(ast, constructNodes, CollectionsUtil.newSet("VueRouter"));//$NON-NLS-1$
		for(JSConstructNode node: constructNodes)
		{
			IParseNode argNode = node.getArguments();
			if(argNode instanceof JSArgumentsNode){
				for(IParseNode option:argNode.getChildren()){
					if(option instanceof JSObjectNode){
						JSObjectNode objectNode = (JSObjectNode)option;
						for(IParseNode property : objectNode.getChildren()){
							if(property instanceof JSNameValuePairNode){
								String name = ((JSNameValuePairNode) property).getName().toString();
								if("routes".equals(name)){
									IParseNode valueNode = ((JSNameValuePairNode) property).getValue();
									if(valueNode==null){
										// A routes key with no value ends the whole method, so any
										// later constructors in the file are not examined.
										return;
									}
									// Only the first child of the routes value is examined, and
									// only when it is an object literal.
									IParseNode route = valueNode.getChild(0);
									if(route instanceof JSObjectNode){
										for(IParseNode child: route.getChildren()){
											if(child instanceof JSNameValuePairNode){
												String path = ((JSNameValuePairNode) child).getName().toString();
												if("path".equals(path)){
													IParseNode pathValueNode = ((JSNameValuePairNode) child).getValue();
													if(pathValueNode instanceof JSStringNode){
														String pathValue = ((JSStringNode)pathValueNode).getString();
														// For example, "/user/:id/post/:pid" splits into "",
														// "user", ":id", "post", ":pid", which gives the
														// params id and pid.
														String[] fields = pathValue.split("/"); //$NON-NLS-1$
														JSIndexQueryHelper queryHelper = project.getJSIndexQueryHelper(document);
														Collection<TypeElement> typeElements = queryHelper.getTypes(project.getIndex(),
																"Route",true);//$NON-NLS-1$
														Iterator<TypeElement> iter = typeElements.iterator();
														while(iter.hasNext()){
															TypeElement typeElement = iter.next();
															PropertyElement propertyElement = typeElement.getProperty("params");//$NON-NLS-1$
															TypeElement typeElementParams = new TypeElement();
															typeElementParams.setName("Route.params");//$NON-NLS-1$
															for(String field: fields){
																if(field.startsWith(":")){  //$NON-NLS-1$
																	field = field.substring(1);
																	PropertyElement fieldElement = new PropertyElement();
																	fieldElement.setName(field);
																	fieldElement.addType("String");//$NON-NLS-1$
																	typeElementParams.addProperty(fieldElement);
																}
															}
															ReturnTypeElement rtnType = new ReturnTypeElement();
															rtnType.setTypeElement(typeElementParams);
															propertyElement.addType(rtnType);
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
			}
		}
	}

	// A file that constructs Vuex.Store records its module ID under the Vuex store category. Only
	// one ID is added per file, however many stores it builds.
	@SuppressWarnings("unchecked")
	private void processVuexStore(Project project, IParseNode ast, TextDocument document)
	{
		List<JSConstructNode> constructNodes = new ArrayList<JSConstructNode>();
		findConstructNode(ast, constructNodes, CollectionsUtil.newSet("Vuex.Store"));   //$NON-NLS-1$
		Collection<String> newVuexStores = new HashSet<String>();
		if(constructNodes.isEmpty()){
			return;
		}
		String uri =   JSTypeUtil.getModuleId(project.getURI(),document.getURI());
		newVuexStores.add(uri);
		String value = StringUtil.join(",", newVuexStores); //$NON-NLS-1$
		// addIndex just requires category and value
		addIndex("js.vuex.store", value); //$NON-NLS-1$
	}

	// Collects webview IDs from the listed opening, preloading and init calls, matched by their
	// exact expression text. The IDs are stored comma-joined under one index category.
	private void processWebViewIDString(Index index, IParseNode ast, URI location)
	{
		List<JSInvokeNode> invocations = new ArrayList<JSInvokeNode>();
		findInvokeNode(ast, invocations, CollectionsUtil.newSet("plus.webview.create", "plus.webview.open", "mui.openWindow","mui.preload","$.openWindow","$.preload","mui.init","$.init")); //$NON-NLS-1$ //$NON-NLS-2$
		Collection<String> ids = new HashSet<String>();
		for (JSInvokeNode ivkNode : invocations)
		{
			IParseNode args = ivkNode.getArguments();
			if (!args.isEmpty())
			{
				if(args.getChild(0) instanceof JSObjectNode){
					// 处理webview options参数，mui.init/$.init 处理其 subpages 中的每一项
					String exprString = ivkNode.getExpression().toString();
					// The two init forms carry a subpages array; each object literal in it is read
					// as a separate set of webview options.
					if("mui.init".equals(exprString)||"$.init".equals(exprString)) //$NON-NLS-1$ //$NON-NLS-2$
					{
						JSObjectPropertiesCollector objColl = new JSObjectPropertiesCollector();
						objColl.visit((JSNode)args.getChild(0));
						Map<String,JSNode> props = objColl.getProperties();
						JSNode pageNodes = props.get("subpages"); //$NON-NLS-1$
						JSNode valueNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(pageNodes);
						if(valueNode!=null&&valueNode instanceof JSArrayNode)
						{
							JSArrayNode arrNode = (JSArrayNode)valueNode;
							for(IParseNode elements: arrNode)
							{
								if(elements instanceof JSElementsNode)
								{
									for(IParseNode child:elements){
										if(child instanceof JSObjectNode){
											processWebviewOptions(ids,(JSObjectNode) child);
										}
									}
								}
							}
						}
					}else{
						processWebviewOptions(ids,(JSObjectNode) args.getChild(0));
					}
				}else if(args.getChildCount()>1){
					IParseNode idNode = args.getChild(1);
					JSNode jsnode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(idNode);
					if(jsnode instanceof JSStringNode){
						
						JSStringNode idString = (JSStringNode)jsnode;
						ids.add(idString.getString());
					}
				}
			}
		}
		String value = StringUtil.join(",", ids); //$NON-NLS-1$

		// addIndex just requires category and value
		addIndex("js.webview.id", value); //$NON-NLS-1$
	}

	// Prefers the id option and uses url only when id is absent. For example, {url:'a.html',
	// id:'x'} gives "x" and {url:'a.html'} gives "a.html"; an id that is not a string literal adds
	// nothing.
	protected void processWebviewOptions(Collection<String> ids,JSObjectNode options){
		JSObjectPropertiesCollector objCollector = new JSObjectPropertiesCollector();
		objCollector.visit(options);
		Map<String, JSNode> optionProperties = objCollector.getProperties();
		JSNode idNode = optionProperties.get("id");  //$NON-NLS-1$
		if(idNode != null) {
			JSNode valueNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(idNode);
			if (valueNode instanceof JSStringNode) {
				JSStringNode idString = (JSStringNode) valueNode;
				ids.add(idString.getString());
			}
		}else{
			JSNode urlNode = optionProperties.get("url");//$NON-NLS-1$
			if (urlNode != null)  {
				JSNode valueNode = io.dcloud.editor.js.contentassist.ParseUtil.getEqualsExpressNode(urlNode);
				if(valueNode instanceof JSStringNode){
					JSStringNode idString = (JSStringNode)valueNode;
					ids.add(idString.getString());
				}
			}
		}
	}
	
	// Makes one type per name in the scope's type table. Its members come from the table's
	// property collection, plus prototype members when the collection is named "this". Parents and
	// static members come from the global symbol of that name.
	protected void processTypeTable(JSScope scope, IndexRequest request, TextDocument document)
	{
		// 处理类型表中的类型及其属性
		JSTypeCollection typeTable = scope.getTypes();
		if (typeTable != null)
		{
			for (String typeName : typeTable.getTypeNames())
			{
				// A new inferrer is built for each type name, so no inference state is shared
				// across types.
				JSIndexSymbolTypeInferrer symbolInferrer = new JSIndexSymbolTypeInferrer(scope, getProject(request), document);

				TypeElement type = JSTypeUtil.createEmptyType(typeName);
				JSPropertyCollection property = typeTable.getPropertyCollection(typeName);
				// 对于类型表中找到的特殊类型的处理
				if (property != null && property.hasProperties())
				{
					for (String propName : property.getPropertyNames())
					{
						PropertyElement prop = symbolInferrer.getSymbolPropertyElement(property, propName);
						if (prop != null)
						{
							type.addProperty(prop);
						}
					}
					// A collection named "this" comes from assignments inside a constructor, and
					// the constructor symbol's prototype members are added too.
					if ("this".equals(property.getName())) //$NON-NLS-1$
					{
						JSPropertyCollection typeProp = scope.getLocalSymbol(typeName);
						if (typeProp != null && typeProp.hasProperty("prototype")) //$NON-NLS-1$
						{
							// 处理 this 类型的 prototype 属性
							JSPropertyCollection props = typeProp.getProperty("prototype"); //$NON-NLS-1$
							for (String propName : props.getPropertyNames())
							{
								PropertyElement prop = symbolInferrer.getSymbolPropertyElement(props, propName);
								if (prop != null)
								{
									type.addProperty(prop);
								}
							}
						}
					}
				}

				// For example, type Foo whose collection is named "this" has "this" differing from
				// "Foo", so this branch also runs and adds @extends parents and static members
				// from the Foo symbol.
				if (property == null || !typeName.equals(property.getName()))
				{
					JSPropertyCollection typeProperty = scope.getLocalSymbol(typeName);
					if (typeProperty != null)
					{
						processFuncTypeValues(type, typeProperty);
					}
					if (typeProperty != null && typeProperty.hasProperties())
					{
						JSIndexNodeTypeInferrer typeInferrer = new JSIndexNodeTypeInferrer(scope, getProject(request), document);

						processFuncTypeProperties(type, typeProperty, symbolInferrer, typeInferrer);
					}
				}
				typeElementList.add(type);
			}
		}
	}

	// For a constructor symbol, each value assigned to prototype contributes its inferred type
	// names as parent types. Every other property is added as a class-level member.
	protected void processFuncTypeProperties(TypeElement type, JSPropertyCollection typeProperty, JSIndexSymbolTypeInferrer symbolInferrer,
			JSIndexNodeTypeInferrer typeInferrer)
	{
		for (String staticPropName : typeProperty.getPropertyNames())
		{
			JSPropertyCollection staticProperty = typeProperty.getProperty(staticPropName);
			// Names with no collection behind them are skipped.
			if (staticProperty == null)
			{
				continue;
			}
			for (JSNode value : staticProperty.getValues())
			{
				if ("prototype".equals(staticPropName)) //$NON-NLS-1$
				{
					// For example, Foo.prototype = new Bar() adds Bar as a parent of Foo when the
					// inferrer types the value as Bar.
					List<String> propTypeNames = typeInferrer.getTypeNames(value);
					if (CollectionsUtil.isNotEmpty(propTypeNames))
					{
						for (String parentTypeName : propTypeNames)
						{
							type.addParentType(parentTypeName);
						}
					}
				}
				else
				{
					// The element is built once per assigned value of the property.
					PropertyElement prop = symbolInferrer.getSymbolPropertyElement(typeProperty, staticPropName);
					if (prop != null)
					{
						prop.setIsClassProperty(true);
						type.addProperty(prop);
					}
				}
			}
		}
	}

	// Adds the types named in @extends doc tags on any of the symbol's values as parents; for
	// example, @extends {Base} adds parent Base.
	protected void processFuncTypeValues(TypeElement type, JSPropertyCollection typeProperty)
	{
		for (JSNode value : typeProperty.getValues())
		{
			DocumentationBlock block = value.getDocumentation();
			if (block == null || !block.hasTag(TagType.EXTENDS))
			{
				continue;
			}
			List<Tag> tags = block.getTags(TagType.EXTENDS);
			for (Tag tag : tags)
			{
				ExtendsTag extendsTag = (ExtendsTag) tag;
				for (Type eType : extendsTag.getTypes())
				{
					type.addParentType(eType.getName());
				}
			}
		}
	}

	// Adds a copy of an alias property or alias function under its alias name; the caller adds the
	// original under its own name separately.
	protected void processAliasPropertyElement(TypeElement type, PropertyElement property)
	{
		if (property instanceof AliasPropertyElement)
		{
			AliasPropertyElement aliasProperty = (AliasPropertyElement) property;
			PropertyElement alias = new PropertyElement(aliasProperty);
			alias.setName(aliasProperty.getAliasName());
			type.addProperty(alias);
		}
		else if (property instanceof AliasFunctionElement)
		{
			AliasFunctionElement aliasFunction = (AliasFunctionElement) property;
			FunctionElement alias = new FunctionElement(aliasFunction);
			alias.setName(aliasFunction.getAliasName());
			type.addProperty(alias);
		}
	}

	
	private int sleep(IndexRequest request, int i)
	{
		return sleep(i, request.isNeedSleep());
	}

	// Increments and passes the count to the throttle only on full builds; otherwise the count is
	// returned unchanged.
	private int sleep(int i, boolean isFullBuild)
	{
		if (isFullBuild)
		{
			i = i + 1;
			BuildHelper.sleepLoop("JS_INDEX_TYPE", i);
		}
		return i;
	}
	
	

	/**
	 * Add an entry to the index
	 * 
	 * @param index
	 * @param location
	 * @param type
	 */
	private void writeIndex(Index index, URI location, TypeElement type)
	{
		if (isNeedReflush())
		{
			indexWriter.writeType(index, type, location);
		}
	}

	// Merges types by name: the first element with a name is kept, and the non-null properties of
	// any later same-name element are added into it. For example, two Vue elements holding $store
	// and data become one with both. Null elements are skipped.
	public void flushJSIndexCacher(Index index, URI location, boolean isFullBuild)
	{
		if(CollectionsUtil.isEmpty(typeElementList))
			return;
		HashMap<String,TypeElement> map = new HashMap<String,TypeElement>();
		String key = "";  //$NON-NLS-1$
		int i = 0;
		for(TypeElement typeElement : typeElementList)
		{
			if(typeElement == null)
				continue;
			i = sleep(i,isFullBuild);
			key = typeElement.getName();
			if(!map.containsKey(key))
			{
				map.put(key,typeElement);
			}
			else
			{
				TypeElement te = map.get(key);
				List<PropertyElement> propertyElements = typeElement.getProperties();
				for(PropertyElement propertyElement : propertyElements)
				{
					if(propertyElement == null)
						continue;
					te.addProperty(propertyElement);
				}
			}
		}
		Collection<TypeElement> col = map.values();
		// The list is replaced by an array-backed list in the map's order, which is not defined.
		typeElementList = Arrays.asList(col.toArray(new TypeElement[col.size()]));
	}
	
	// Builds an internal type named by the file's path relative to the index root, or the full URI
	// if relativizing throws. It holds every property access collected from the tree, each tagged
	// with that path as its source.
	private void processNonrecognitionType(Index index, URI location, IParseNode ast,boolean isFullBuild)
	{
		if (!(ast instanceof JSParseRootNode))
		{
			return;
		}
		String relativeLocation = null;
		try
		{
			relativeLocation = index.getRoot().relativize(location).toString();
		}
		catch (Exception e)
		{
			relativeLocation = location.toString();
		}
		TypeElement type = JSTypeUtil.createEmptyType(relativeLocation);
		type.setIsInternal(true);

		JSParseRootNode root = (JSParseRootNode) ast;

		JSGetPropertyCollector collector = new JSGetPropertyCollector();
		root.accept(collector);
		Collection<PropertyElement> properties = collector.getProperties();
		// Passing the accesses through a set removes duplicates according to PropertyElement
		// equality before they are stored on the type.
		Set<PropertyElement>  propertyElementSet = new HashSet<PropertyElement>();
		propertyElementSet.addAll(properties);
		type.setAllPropertys(new ArrayList<PropertyElement>(propertyElementSet));
		// The source is set on the collected elements, which are the same objects the type now
		// holds.
		for (PropertyElement property : properties)
		{
			property.setSource(relativeLocation);
		}
		writeIndex(index, location, type);
		typeElementList.add(type);
	}

	/**
	 * get invocation node
	 * 
	 * @param ast
	 * @param invocations
	 * @param expresses
	 */
	private void findInvokeNode(IParseNode ast, List<JSInvokeNode> invocations, Set<String> expresses)
	{
		if (ast instanceof JSInvokeNode)
		{
			JSInvokeNode ivkNode = (JSInvokeNode) ast;
			IParseNode childast = ivkNode.getExpression();
			if (childast != null && expresses.contains(childast.toString()))
			{
				invocations.add(ivkNode);
			}
		}
		// Children are visited even under a matched node, so nested calls are also collected.
		for (IParseNode childnode : ast.getChildren())
		{
			findInvokeNode(childnode, invocations, expresses);// 进行递归操作
		}
	}

	/**
	 * get construct node
	 * 
	 * @param ast
	 * @param constructNodes
	 * @param expresses
	 */
	private void findConstructNode(IParseNode ast, List<JSConstructNode> constructNodes,
			Set<String> expresses)
	{
		if (ast instanceof JSConstructNode)
		{
			JSConstructNode constructNode = (JSConstructNode) ast;
			IParseNode expr = constructNode.getExpression();
			String text = expr.getText();
			if (expr instanceof JSGetPropertyNode)
			{
				text = ((JSGetPropertyNode) expr).getLeftHandSide().toString() + "." + ((JSGetPropertyNode) expr).getRightHandSide().toString(); //$NON-NLS-1$
			}
			if (expresses.contains(text))
			{
				constructNodes.add(constructNode);
			}
		}
		for (IParseNode childnode : ast.getChildren())
		{
			findConstructNode(childnode, constructNodes, expresses);// 进行递归操作
		}
	}

	/**
	 * get vue element define
	 * 
	 * @param argNode
	 * @return
	 */
	private String findElementInConstruct(IParseNode argNode)
	{
		String element = ""; //$NON-NLS-1$
		if (!(argNode.getChild(0) instanceof JSObjectNode))
		{
			return element;
		}
		JSObjectNode objectNode = (JSObjectNode) argNode.getChild(0);
		Map<String, JSNode> properties = objectNode.getProperties();
		if (properties.containsKey("el")) //$NON-NLS-1$
		{
			JSNode node = properties.get("el"); //$NON-NLS-1$
			if (node instanceof JSStringNode)
			{
				JSStringNode vueStr = (JSStringNode) node;
				element = vueStr.getString();
			}
		}
		return element;
	}
	
	// Collects module paths from require and seajs.use calls whose first argument is a string
	// literal. When any are found, they are written through the index writer.
	protected void processRequires(Index index, IParseNode ast, URI location)
	{
		List<JSInvokeNode> invocations = new ArrayList<JSInvokeNode>();
		findInvokeNode(ast, invocations, CollectionsUtil.newSet("require", "seajs.use")); //$NON-NLS-1$ //$NON-NLS-2$

		Set<String> paths = new HashSet<String>();

		for (JSInvokeNode invocation : invocations)
		{
			IParseNode arguments = invocation.getArguments();
			IParseNode firstArgument = (arguments != null) ? arguments.getFirstChild() : null;

			// The node text includes the quotes, which are stripped below; for example, './a'
			// becomes ./a.
			String text = (firstArgument instanceof JSStringNode) ? firstArgument.getText() : null;

			// we add the text to our "paths" if we have more than just the quotes (ex.
			// '')
			if (text != null && text.length() >= 2)
			{
				// remove quotes from the path
				paths.add(text.substring(1, text.length() - 1));
			}
		}

		if (!paths.isEmpty())
		{
			indexWriter.writeRequires(index, paths, location);
		}
	}
	// When the scope has a local window symbol, infers its types and returns every member the
	// index holds for those types. Otherwise it returns an immutable empty list.
	private Collection<PropertyElement> processWindowAssignments(Project project, JSScope symbols, TextDocument document)
	{
		Collection<PropertyElement> result = Collections.emptyList();

		if (symbols != null && symbols.hasLocalSymbol("window")) //$NON-NLS-1$
		{
			// get the type of the window object
			JSIndexSymbolTypeInferrer symbolInferrer = new JSIndexSymbolTypeInferrer(symbols, project, document);
			PropertyElement property = symbolInferrer.getSymbolPropertyElement(symbols.getObject(), "window");  //$NON-NLS-1$

			if (property != null)
			{
				List<String> typeNames = property.getTypeNames();

				if (typeNames != null && !typeNames.isEmpty())
				{
					JSIndexQueryHelper queryHelper = project.getJSIndexQueryHelper(document);

					result = queryHelper.getTypeMembers(project.getIndex(), typeNames, document.getURI());
				}
			}
		}

		return result;
	}
	
	// Drops the cached types kept for that relative path.
	public void removeIndex(Index index, String relativePath)
	{
		JSIndexCacher.getInstance().removeCache(index, relativePath);
	}
	
	@Override
	public boolean isEnableType(BuildContextType contextType)
	{
		// Runs only for JS build contexts or for full builds that cover all contexts.
		return contextType==BuildContextType.JS||contextType==BuildContextType.ALL;
	}
	
	// Entry point for one file: parses its contents with the throttle flag carried into the parse
	// state, then runs processParseResults with 20 of the 100 progress units. Any exception is
	// logged, and the monitor is always completed.
	@Override
	public void requestIndex(IndexRequest request, IProgressMonitor monitor)
	{
		SubMonitor sub = SubMonitor.convert(monitor, 100);
		try
		{
			sub.subTask(getIndexingMessage(request.getProjectURI(), request.getIndexURI()));
			
			System.out.println(getIndexingMessage(request.getProjectURI(), request.getIndexURI()));
			TimeLogUtils log = TimeLogUtils.getTimeLog();
			JSParseState parseState = new JSParseState(request.readContents());
			parseState.setNeedSleep(request.isNeedSleep());
			IParseRootNode rootNode = getAST(parseState, ParserPoolFactory.JS);
			log.logTaskCostTime("===============建立语法树",true);
			processParseResults(request, rootNode, sub.newChild(20));
		}
		catch (Exception ce)
		{
			IdeLog.logError(null, ce);
		}
		finally 
		{
			sub.done();
		}
	}

	
	private boolean isExistCache()
	{
		return true;
	}
	
	// After the superclass saves, registers this file's merged types in the cache under its URI
	// and refreshes the content-assist proposals.
	@Override
	public void saveIndex(IndexRequest request,Index index)
	{
		super.saveIndex(request,index);
		JSIndexCacher.getInstance().addIndexCache(index, request.getIndexURI().toString(), typeElementList);
		JSIndexCacher.getInstance().flushProposal(index, request.getIndexURI(), true);
	}
	
	// Registers the merged types in the cache and then sends them, serialized, to the local index
	// service.
	@Override
	public void submitIndex(IndexRequest request)
	{
		super.submitIndex(request);
		JSIndexCacher.getInstance().addIndexCache(getProject(request).getIndex(), request.getIndexURI().toString(), typeElementList);
		submitTypeElements(request, typeElementList);
	}
	
	 // Serializes a copy of the list with class information, so that readClassAndObject can
	 // rebuild it. Failures are printed and nothing is submitted.
	 public static void submitTypeElements(IndexRequest request, List<TypeElement> typeElementList){
		try {
			ILocalIndexService local = getLocalIndexService();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    	Output out = new Output(baos);
	    	kryo.writeClassAndObject(out, new ArrayList<TypeElement>(typeElementList));
	    	out.close();
			local.submitJavaScript(request, baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	 }
}
