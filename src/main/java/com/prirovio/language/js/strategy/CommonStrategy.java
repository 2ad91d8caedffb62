/*
 * Base for JavaScript content-assist strategies that turns index and inference results into
 * Completion proposals. init and setIndexHelper store the document, project, options and index
 * helper and pass them to each strategy from getDependStrategies, so both must run before compute,
 * which hands a fresh set to the subclass's doCompute. Subclasses build proposals with
 * createCompletion, either directly, from the types inferred for an import declaration, or by
 * looking up a type and its ancestors in the project index, where each step up the chain lowers
 * relevance. findTypePropertiesByIndex uses the same lookup to describe the function under the
 * cursor.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.JSCompletionInfo;
import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.core.IFilter;
import io.dcloud.core.util.ChainedFilter;
import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.ParameterElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.rule.JSContentAssistRules;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.sdoc.model.Usage;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ast.IParseNode;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public abstract class CommonStrategy implements IStrategy {

	/**
	 * Drops elements marked internal; always chained with isNotConstructorFilter when index
	 * members are filtered.
	 */
	protected static final IFilter<PropertyElement> isVisibleFilter = new IFilter<PropertyElement>() {
		@Override
		public boolean include(PropertyElement item) {
			return !item.isInternal();
		}
	};

	/**
	 * Non-function properties always pass; functions pass only when they are not constructors, so
	 * constructors are never offered as members.
	 */
	protected static final IFilter<PropertyElement> isNotConstructorFilter = new IFilter<PropertyElement>() {
		@Override
		public boolean include(PropertyElement item) {
			if (!(item instanceof FunctionElement)) {
				return true;
			}

			return !((FunctionElement) item).isConstructor();
		}
	};
	/**
	 * Set through setIndexHelper and needed by every index lookup below, so it must be set before
	 * those methods run.
	 */
	protected JSIndexQueryHelper indexHelper;

	@Override
	public void setIndexHelper(JSIndexQueryHelper indexHelper) {
		this.indexHelper = indexHelper;
		// Keeps dependent strategies on the same index helper as this one; the base class has no
		// dependents.
		for (IStrategy s : getDependStrategies()) {
			s.setIndexHelper(indexHelper);
		}
	}

	@Override
	public IStrategy[] getDependStrategies() {
		return new IStrategy[0];
	}

	/**
	 * Filled by init and read through the getters below, so they are null until init has run.
	 */
	private TextDocument fDocument;
	private Project fProject;
	private Options fOption;

	@Override
	public void init(Options option, TextDocument document, Project project) {
		this.fDocument = document;
		this.fProject = project;
		this.fOption = option;
		for (IStrategy s : getDependStrategies()) {
			s.init(option, document, project);
		}
	}

	@Override
	public Collection<ICompletionProposal> compute(LocationInfo location,
			int offset) {
		// Proposals go into a HashSet, so the order in which doCompute adds them is not kept.
		Collection<ICompletionProposal> result = new HashSet<ICompletionProposal>();
		doCompute(result, location, offset);
		return result;
	}
	
	public void funcDetail(LocationInfo location, int offset) {
		getFuncDetail(location, offset);
	}
	
	/**
	 * Returns null in this class; funcDetail calls it and ignores the result.
	 */
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, int offset) {
		return null;
	}
	

	/**
	 * 执行补全
	 * 
	 * @param result
	 * @param location
	 * @param offset
	 */
	protected abstract void doCompute(
			Collection<ICompletionProposal> result, LocationInfo location,
			int offset);

	/**
	 * True only for a function whose owning type has an entry in the re-open rules and whose name
	 * is listed under it, which makes accepting it reopen content assist.
	 */
	private boolean isApplyNeedReContentAssist(PropertyElement property) {
		if (property instanceof FunctionElement) {
			FunctionElement f = (FunctionElement) property;
			if (StringUtil.isNotEmpty(f.getOwningType())
					&& StringUtil.isNotEmpty(f.getName())
					&& JSContentAssistRules.reOpenContentAssistRules
							.containsKey(f.getOwningType())
					&& JSContentAssistRules.reOpenContentAssistRules.get(
							f.getOwningType()).contains(f.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 创建补全项
	 * 
	 * @param property
	 * @return
	 */
	protected Completion createCompletion(PropertyElement property) {
		return createCompletion(property, -1);
	}

	protected String getDisplayName(PropertyElement property) {
		return property.getDisplayName();
	}

	/**
	 * 创建补全项
	 * 
	 * @param property
	 * @param priority
	 * @return
	 */
	protected Completion createCompletion(PropertyElement property,
			int priority) {
		// Starts as an attribute and becomes FUNCTION below for function elements or for
		// properties with a function type.
		Completion.Type type = Completion.Type.ATTRIBUTE;
		boolean needReOpenContentAssist = isApplyNeedReContentAssist(property);
		if (property.getDisplayName().equals("createApp")) {
			int i = 1;
			i = 1;
		}
		// Priority -1 here means the default; the caller's priority is applied afterwards only
		// when it is positive, so relevance 0 or the one-argument overload's -1 leaves the
		// default.
		Completion completion = createCompletion(getDisplayName(property),
				property.getDescription(), property.getSource(), type, -1);
		completion.info = new JSCompletionInfo(property);
		completion.triggerAssist = needReOpenContentAssist;
		if (priority > 0) {
			completion.priority = priority;
		}
		if (property instanceof FunctionElement) {
			completion.type = Completion.Type.FUNCTION;
			FunctionElement fn = (FunctionElement) property;
			List<ParameterElement> params = fn.getParameters();
			// A snippet is chosen only for a function with exactly one parameter of exactly one
			// type, and only in a project with the UniApp_Vue nature.
			if (params.size() == 1) {
				ParameterElement param = params.get(0);
				List<String> types = param.getTypes();
				if (types.size() == 1 && getProject().hasNature("UniApp_Vue")) {
					// A required parameter whose type ends in Options gets an object-literal
					// snippet and reopens assist; otherwise a type starting with Function gets a
					// callback snippet without reopening assist.
					String typeName = types.get(0);
					// 第一个参数必填并是 xxxOptions 类型补一段代码
					if (typeName.endsWith("Options") && Usage.fromName(param.getUsage()) == Usage.REQUIRED) {
						completion.applySnippetId = "_json_object.js";
						completion.triggerAssist = true;
					} else if (typeName.startsWith("Function")){
						completion.applySnippetId = "_func_callback.js";
						completion.triggerAssist = false;
					}
				}
			}
		} else {
			// 输入的是一个对象中的属性，补一段代码
			if (StringUtil.isNotEmpty(getDocument().getLocationType())
					&& getDocument()
							.getLocationType()
							.contains("object.property.js")) {
				// Applies when the document's location type marks the cursor as inside an object
				// literal property; a function-typed property below may replace this snippet.
				completion.applySnippetId = "_object_property_callback.js";
				completion.triggerAssist = true;
			}
			// 属性的类型是函数，需要补上默认实现
			List<String> typeNames = property.getTypeNames();
			// The first type name that is Function or starts with Function< or Function( makes
			// this a function, and the loop stops there.
			if (!typeNames.isEmpty()) {
				for (String typeName: typeNames) {
					if (typeName.equals("Function") || typeName.startsWith("Function<") || typeName.startsWith("Function(")) {
						completion.type = Completion.Type.FUNCTION;
						// 输入的是一个对象中的属性，补一段代码
						if (StringUtil.isNotEmpty(getDocument().getLocationType())
								&& typeNames.size() == 1
								&& getDocument()
										.getLocationType()
										.contains("object.property.js")) {
							// Only when the property has that single type and the cursor is on an
							// object property: a comma-separated list of four snippet ids offering
							// several ways to write the callback.
							completion.applySnippetId = 
								"_object_func_callback.js," +
								"_object_func_callback_arrow.js," +
								"_object_func_callback_method.js," +
								"_object_property_callback.js";
							completion.triggerAssist = false;
						}
						break;
					}
				}
			}

		}
		return completion;
	}

	/**
	 * 解析 import 并添加属性
	 * 
	 * @param scope
	 * @param project
	 * @param document
	 * @param offset
	 * @param node
	 * @param result
	 * @param symbols
	 */
	protected void addPropertyFromImport(JSScope scope, Project project,
			TextDocument document, int offset, IParseNode node,
			Collection<ICompletionProposal> result, List<String> symbols) {
		JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(scope,
				project, document);
		if (inferrer != null) {
			inferrer.visit((JSImportDeclarationNode) node);
			List<TypeElement> typeElements = inferrer.getTypes();
			// Types other than Object get relevance 999 and Object gets 0, which createCompletion
			// treats as the default priority.
			int relevance = 0;
			// 屏蔽 import 表达式中本来已经写在文档中的属性
			Set<String> filterProperties = new HashSet<String>();
			Set<String> queryedType = new HashSet<String>();
			for (TypeElement type : typeElements) {
				if (!"Object".equals(type.getName())) {
					relevance = 999;
				} else {
					relevance = 0;
				}
				// A type without property elements is queried from the index by name, once per
				// name; queryedType stops a repeat when several inferred types share that name.
				if (!type.hasProperties()) {
					if (StringUtil.isNotEmpty(type.getName())
							&& !queryedType.contains(type.getName())) {
						filterProperties.add(type.getName());
						addTypePropertiesByIndex(result, type.getName(),
								offset, relevance, filterProperties);
						queryedType.add(type.getName());
					}
					continue;
				}
				// Properties already carried by the inferred type are added directly with the
				// type's relevance.
				for (PropertyElement property : type.getProperties()) {
					result.add(createCompletion(property, relevance));
					filterProperties.add(property.getName());
				}
			}
		}
	}

	protected List<HashMap<String, Object>> findTypePropertiesByIndex(String typeName, int offset, LocationInfo location,
			Set<String> filterProperties) {
		Index index = getIndex();
		// The requested type comes first, followed by its ancestors without Object.
		List<String> allTypes = getParentTypes(typeName, index);
		Collection<PropertyElement> properties = indexHelper.getTypeMembers(
				index, allTypes);
		List<PropertyElement> props = CollectionsUtil.filter(properties,
				new ChainedFilter(isNotConstructorFilter, isVisibleFilter));
		// Members come from all types at once, then ParseUtil.filterParentProperty is applied with
		// the full type list.
		props = ParseUtil.filterParentProperty(allTypes, props);

		// 增加函数详情，思路是当前typename/函数名/参数及返回值
		String methodName = location.activeNode.getText();
		Integer endOffset = location.activeNode.getEndingOffset(); // 获取单词光标结束位置
		List<HashMap<String, Object>> result = new ArrayList<>();
		for (PropertyElement property : props) {	
			// 函数
			if (property instanceof FunctionElement && property.getName().equals(methodName)) {
				HashMap<String, Object> funcInfo = new HashMap<>();
				List<String> parametersInfo = new ArrayList<>();
				List<ParameterElement> parameters = ((FunctionElement) property).getParameters();
				for (ParameterElement element : parameters) {
					String parameterName = element.getName();
					String parameterTypes = element.getTypes().toString();
					String parameterDesc = element.getDescription();
					// Each parameter becomes "name~~~types~~~description", with types in the
					// list's toString form, e.g. url~~~[String]~~~target address.
					parametersInfo.add(parameterName + "~~~" + parameterTypes + "~~~" + parameterDesc);
				}
				List<String> returnTypes = ((FunctionElement) property).getReturnTypeNames();
				String returnString = returnTypes.toString();
				
				funcInfo.put("methodName", methodName); 
				funcInfo.put("parametersInfo", parametersInfo); 
				funcInfo.put("returnTypes", returnString);
				funcInfo.put("initOffset", endOffset);
				result.add(funcInfo);
			}
			
			// Every visible member name is recorded, not only the matching functions, so callers
			// can filter all of them.
			if (filterProperties != null) {
				filterProperties.add(property.getName());
			}
		}
		return result;
	}


	/**
	 * 从索引中查找当前类型的属性
	 * 
	 * @param proposals
	 * @param typeName
	 * @param filterProperties
	 *            被过滤的属性（例如当前文档中已经存在的属性）
	 */
	protected void addTypePropertiesByIndex(
			Collection<ICompletionProposal> proposals, String typeName,
			int offset, int relevance, Set<String> filterProperties) {
		Index index = getIndex();
		List<String> allTypes = getParentTypes(typeName, index);
		for (String childType : allTypes) {
			Collection<PropertyElement> properties = indexHelper
					.getTypeMembers(index, childType);
			// A type named path.exports stands for a module file: its members are also read from
			// the types indexed for that file's URI.
			if (childType.endsWith(".exports")) {

				// E.g. "lib/util.exports" gives "lib/util.js", resolved against the project.
				String partpath = childType.substring(0,
						childType.length() - ".exports".length())
						+ ".js";
				File file = getProject().getFile(partpath);
				// Of the types indexed for that file, only those named exactly like childType
				// contribute properties.
				if (file.exists()) {
					List<TypeElement> types = indexHelper.getTypes(index,
							file.toURI());
					for (int i = 0; i < types.size(); i++) {
						TypeElement typeElement = types.get(i);
						if (typeElement.getName().equals(childType)) {
							for (PropertyElement property : typeElement
									.getProperties()) {
								proposals.add(createCompletion(property,
										relevance));
								if (filterProperties != null) {
									filterProperties.add(property.getName());
								}
							}
						}
					}
				}
			}
			List<PropertyElement> props = CollectionsUtil.filter(properties,
					new ChainedFilter(isNotConstructorFilter, isVisibleFilter));
			// Filtering is repeated for each type in the chain, always against the full list of
			// type names.
			props = ParseUtil.filterParentProperty(allTypes, props);
			for (PropertyElement property : props) {
				if (property.getName().equals("createApp")) {
					int i = 1;
					i = 1;
				}
				proposals.add(createCompletion(property, relevance));
				if (filterProperties != null) {
					filterProperties.add(property.getName());
				}
			}
			// Each step up the chain lowers relevance by 99: from 999 the type gets 999, its
			// parent 900, the next 801; once it is no longer positive, createCompletion keeps the
			// default priority.
			relevance -= 99;
		}
	}

	protected List<String> getParentTypes(String typeName, Index index) {
		List<String> allTypes = indexHelper.getTypeAncestorNames(index,
				typeName);
		if (CollectionsUtil.isNotEmpty(allTypes)) {
			// Object is removed so the members of the root type are not offered for every type.
			allTypes.remove("Object");
		}
		// Index 0 makes the requested type the first one processed, so it gets the highest
		// relevance in addTypePropertiesByIndex.
		allTypes.add(0, typeName);
		return allTypes;
	}

	protected Completion createCompletion(String name, String description,
			String filepath, Completion.Type type, int priority) {
		// The -1 argument is passed in place of any specific value for the fifth parameter of
		// Completion.create, while the given priority is forwarded.
		return Completion.create(type, name, description, filepath, -1,
				priority);
	}

	protected TextDocument getDocument() {
		return fDocument;
	}

	protected Project getProject() {
		return fProject;
	}

	protected Options getOption() {
		return fOption;
	}

	protected URI getURI() {
		return getDocument().getURI();
	}

	protected Index getIndex() {
		return getProject().getIndex();
	}
}
