/*
 * Computes member-completion proposals for the object to the left of a JavaScript property access.
 * doCompute uses ParseUtil to detect the possible types of that object, then, if enabled, adds
 * window and `this` proposals through the two dependent strategies. It then walks the types: a
 * type that carries its own properties contributes them directly, and any other type is looked up
 * in the index by name. Last, if enabled, it merges cached proposals from related files at low
 * priority. getFuncDetail runs the same type detection but returns the first non-empty index
 * lookup instead of collecting proposals.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.Completion;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.core.util.TimeLogUtils;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ast.IParseNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class AddPropertyStrategy extends CommonStrategy {
	private IStrategy fThisPropertyStrategy;
	private IStrategy fCoreLibraryStrategy;
	/**
	 * When false, both entry points skip the window, HTMLElement, `this` and trailing Object
	 * handling, doCompute skips the cache merge, and getParentTypes drops Object.
	 */
	private boolean fIncludeIndexType = true;

	public AddPropertyStrategy() {
		fThisPropertyStrategy = new AddThisPropertyStrategy();
		fCoreLibraryStrategy = new AddCoreLibraryStrategy(AddCoreLibraryStrategy.ALL);
	}

	public AddPropertyStrategy(boolean includeIndexType) {
		// Delegates to the no-arg constructor so both dependent strategies are still created
		// before the flag is overridden.
		this();
		fIncludeIndexType = includeIndexType;
	}

	@Override
	public IStrategy[] getDependStrategies() {
		return new IStrategy[] { getThisPropertyStrategy(), getCoreLibraryStrategy() };
	}

	private IStrategy getThisPropertyStrategy() {
		return fThisPropertyStrategy;
	}

	protected IStrategy getCoreLibraryStrategy() {
		return fCoreLibraryStrategy;
	}

	/**
	 * Appends cached proposals whose display string is not already in the collection. For big
	 * projects the cache query is narrowed to related locations, and any exception during that
	 * narrowing falls back to querying the whole index.
	 */
	private void addAllRelationProposals(Collection<ICompletionProposal> proposals) {
		Collection<ICompletionProposal> allProposals = null;
		// 没有项目，直接返回
		if (getProject().isNull()) {
			return;
		}

		TimeLogUtils timeLog = TimeLogUtils.getTimeLog();
		boolean bigProject = this.indexHelper.isBigProject(getIndex());

		try {
			if (bigProject) {

				URI uri = getURI();
				Set<String> locations = new HashSet<String>();
				// The current file is stored project-relative, while reference-map keys and HTML
				// names go in as returned; the later resolve leaves absolute URIs unchanged and
				// makes relative ones absolute.
				String currentLocation = getProject().getURI().relativize(uri).toString();
				locations.add(currentLocation);

				HTMLIndexQueryHelper referQuery = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
				if (referQuery != null) {
					Map<String, Set<String>> jsReferences = referQuery.getJSReferences(getIndex());
					if (jsReferences != null) {
						Set<String> htmlFiles = jsReferences.get(uri.toString());
						if (CollectionsUtil.isNotEmpty(htmlFiles)) {
							locations.addAll(htmlFiles);
						}
						// Adds every JS file referenced by an HTML file already in the set. For
						// example, if a.js is referenced by index.html, which also references
						// b.js, the set becomes a.js, index.html and b.js.
						for (Map.Entry<String, Set<String>> entry : jsReferences.entrySet()) {
							for (String htmlFile : locations) {
								if (entry.getValue().contains(htmlFile)) {
									locations.add(entry.getKey());
									// The break must follow the add, because advancing the HashSet
									// iterator after modifying the set would throw
									// ConcurrentModificationException.
									break;
								}
							}
						}
					}
				}

				Set<String> absLocations = new HashSet<String>();
				for (String location : locations) {

					absLocations.add(getProject().getURI().resolve(location).toString());
				}

				allProposals = indexHelper.getAllCacheProposals(getIndex(), absLocations);
			} else {
				allProposals = indexHelper.getAllCacheProposals(getIndex(), false);
			}
		} catch (Exception e) {
			allProposals = indexHelper.getAllCacheProposals(getIndex(), false);
		}

		// A name the types already proposed keeps their proposal.
		Set<String> names = new HashSet<String>();
		for (ICompletionProposal proposal : proposals) {
			names.add(proposal.getDisplayString());
		}
		for (ICompletionProposal proposal : allProposals) {
			// Non-Completion proposals are skipped because only Completion exposes the priority
			// field set below.
			if (!(proposal instanceof Completion) || names.contains(proposal.getDisplayString())) {
				continue;
			}

			Completion c = (Completion) proposal;
			// A priority of -1 ranks these generic cache entries below the typed results gathered
			// earlier.
			c.priority = -1;
			proposals.add(c);
		}

		timeLog.logTaskCostTime("加入所有的提示(" + allProposals.size() + ")", true);
	}

	private void addWindowProperties(Collection<ICompletionProposal> proposals, IParseNode leftHandSide,
			LocationInfo location, final int offset) {
		if (leftHandSide == null) {
			return;
		}

		// Only a bare identifier on the left qualifies, compared case-insensitively, so both
		// `window.` and `Window.` pull in the core library proposals.
		if (leftHandSide instanceof JSIdentifierNode) {
			String objectName = leftHandSide.getText();
			if (StringUtil.isEmpty(objectName)) {
				return;
			}
			if ("window".equals(objectName.toLowerCase())) {
				proposals.addAll(getCoreLibraryStrategy().compute(location, offset));
			}
		}
	}

	private void addWindowFunctions(List<HashMap<String, Object>> funcInfos, LocationInfo location, final int offset) {
		 
	}

	@Override
	public List<HashMap<String, Object>> getFuncDetail(LocationInfo location, final int offset) {
		TimeLogUtils timeLog = TimeLogUtils.getTimeLog();
		JSGetPropertyNode node = ParseUtil.getGetPropertyNode(location.activeNode, location.statement);
		List<TypeElement> typeElements = ParseUtil.getParentObjectTypes(getProject(), getDocument(), location.activeNode,
				node, offset, true, location.context);
		timeLog.logTaskCostTime("探测对象类型(" + typeElements.size() + ")[" + StringUtil.join(",", typeElements) + "]", true);

		// Registering this location type on the document is a side effect that happens before any
		// lookup.
		if (JSTypeUtil.hasContains(typeElements, "Uni")) {
			// 启用uni方法支持
			this.getDocument().addLocationType("uni.method.js");
		}

		List<HashMap<String, Object>> funcDetail = new ArrayList<HashMap<String, Object>>();

		if (fIncludeIndexType) {
			if (typeElements.size() <= 2) {
				addWindowFunctions(funcDetail, location, offset);
			}
			try {
				// A failed nature check is swallowed, so the lookup simply proceeds without the
				// extra HTMLElement type.
				if (getProject() != null && getProject().hasNature("com.aptana.projects.webnature")
						&& JSTypeUtil.hasContains(typeElements, "Node")) {
					typeElements.add(JSTypeUtil.createEmptyType("HTMLElement"));
				}
			} catch (Exception e) {
			}
			if (JSTypeUtil.hasContains(typeElements, "this")) {
			}
			// Object goes last so its generic members are only reached after every detected type
			// has been tried.
			typeElements.add(JSTypeUtil.createEmptyType("Object"));
		}

		int relevance = Integer.MAX_VALUE;

		Set<String> filterProperties = new HashSet<String>();
		Set<String> queryedType = new HashSet<String>();

		for (TypeElement type : typeElements) {
			if (StringUtil.isNotEmpty(type.getName())) {

				if (queryedType.contains(type.getName())) {
					continue;
				}

				// The type name is added before the lookup, so the shared filter set already holds
				// it when the index is queried.
				filterProperties.add(type.getName());
				funcDetail = findTypePropertiesByIndex(type.getName(), offset, location, filterProperties);
				if (!funcDetail.isEmpty()) {
					return funcDetail;
				}

				queryedType.add(type.getName());
			}

			relevance -= 10;
		}

		return funcDetail;
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, final int offset) {
		TimeLogUtils timeLog = TimeLogUtils.getTimeLog();
		JSGetPropertyNode node = ParseUtil.getGetPropertyNode(location.activeNode, location.statement);
		List<TypeElement> typeElements = ParseUtil.getParentObjectTypes(getProject(), getDocument(), location.activeNode,
				node, offset, true, location.context);
		timeLog.logTaskCostTime("探测对象类型(" + typeElements.size() + ")[" + StringUtil.join(",", typeElements) + "]", true);

		if (JSTypeUtil.hasContains(typeElements, "Uni")) {
			// 启用uni方法支持
			this.getDocument().addLocationType("uni.method.js");
		}

		if (fIncludeIndexType) {
			// Window proposals are only added when detection produced at most two candidate types,
			// one of which is Window.
			if (typeElements.size() <= 2 && JSTypeUtil.hasContains(typeElements, "Window")) {
				addWindowProperties(result, node.getLeftHandSide(), location, offset);
				timeLog.logTaskCostTime("添加Window的方法和属性", true);
			}
			try {
				if (getProject() != null && getProject().hasNature("Web")
						&& JSTypeUtil.hasContains(typeElements, "Node")) {
					typeElements.add(JSTypeUtil.createEmptyType("HTMLElement"));
				}
			} catch (Exception e) {
			}

			// A `this` receiver is completed through the dependent strategy, in addition to the
			// index lookups below.
			if (JSTypeUtil.hasContains(typeElements, "this")) {
				result.addAll(getThisPropertyStrategy().compute(location, offset));
				timeLog.logTaskCostTime("添加This的方法和属性", true);
			}
			typeElements.add(JSTypeUtil.createEmptyType("Object"));
		}

		int relevance = 0;

		Set<String> filterProperties = new HashSet<String>();
		Set<String> queryedType = new HashSet<String>();

		for (TypeElement type : typeElements) {
			// Relevance is 999 for detected types and 0 for the trailing Object, so Object's
			// generic members sort after specific ones.
			if (!"Object".equals(type.getName())) {
				relevance = 999;
			} else {
				relevance = 0;
			}

			// A type without attached properties is resolved by an index lookup on its name, done
			// once per distinct name. The name joins the filter set shared with later lookups.
			if (!type.hasProperties()) {
				// 非sdoc
				if (StringUtil.isNotEmpty(type.getName())) {

					if (queryedType.contains(type.getName())) {
						continue;
					}

					filterProperties.add(type.getName());
					addTypePropertiesByIndex(result, type.getName(), offset, relevance, filterProperties);
					queryedType.add(type.getName());
				}
				continue;
			}

			if (type.hasProperties()) {// jsdoc提供了类型
				// For a type that carries properties, each one is proposed directly, and its name
				// is added to the filter set consulted by later index lookups.
				for (PropertyElement property : type.getProperties()) {
					result.add(createCompletion(property, relevance));
					filterProperties.add(property.getName());
				}
			}
		}

		timeLog.logTaskCostTime("添加索引结果集[" + result.size() + "]", true);

		if (fIncludeIndexType) {
			// Runs after all typed results are in, so any name they produced keeps its typed
			// proposal and the cached duplicate is dropped.
			addAllRelationProposals(result);
		}
	}

	@Override
	protected List<String> getParentTypes(final String typeName, final Index index) {
		List<String> allTypes = super.getParentTypes(typeName, index);
		if (!fIncludeIndexType) {
			// remove Object type, as all other types extend Object. So this will mean all types are included otherwise!
			allTypes.remove("Object");
		}
		return allTypes;
	}

}
