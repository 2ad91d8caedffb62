/*
 * Infers a file's symbols for the index on top of JSSymbolTypeInferrer: getScopeProperties turns
 * each local symbol of the active scope into a member, and wraps it as an alias element when a doc
 * comment on one of its values has an @alias tag. Types that the base class reports through
 * addSubType go into one static list shared by every instance and guarded by the class lock. That
 * list holds what all inferrers added since the last clearTypes, so the indexing code reads it
 * with getTypes and then empties it. Node-level inference is handed to JSIndexNodeTypeInferrer.
 */
package io.dcloud.editor.js.contentassist.index.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.build.util.BuildHelper;
import io.dcloud.editor.js.contentassist.model.AliasFunctionElement;
import io.dcloud.editor.js.contentassist.model.AliasPropertyElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSSymbolTypeInferrer;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.sdoc.model.Tag;
import io.dcloud.editor.js.sdoc.model.TagType;

import java.util.ArrayList;
import java.util.List;

/**
 * Infers the symbols of a file for the index. The types made for symbols with properties are
 * gathered until the file's indexing takes them with getTypes and clearTypes.
 */
public class JSIndexSymbolTypeInferrer extends JSSymbolTypeInferrer<String> {

	/**
	 * Static, so every instance on every thread adds to the same list, and each access locks on
	 * the class.
	 */
	private static final List<TypeElement> fTypes = new ArrayList<TypeElement>();
	private boolean fFullBuild;

	public JSIndexSymbolTypeInferrer(JSScope scope, Project project, TextDocument document) {
		super(scope, project, document);
	}

	public void setFullBuild(boolean fullBuild) {
		fFullBuild = fullBuild;
	}

	/**
	 * @return a member for each symbol of the scope but "this"; one whose doc comment has @alias
	 *         also carries that name
	 */
	public List<PropertyElement> getScopeProperties() {
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		int i = 0;
		for (String name : _activeScope.getLocalSymbolNames()) {
			if (fFullBuild) {
				// During a full build, the running count of symbols handled so far is passed to
				// BuildHelper.sleepLoop with this key before each symbol.
				BuildHelper.sleepLoop("JS_SCOPE_PROPERTIES", ++i);
			}
			// "this" is never turned into a member, and a symbol for which
			// getSymbolPropertyElement returns null is dropped from the result.
			PropertyElement property = "this".equals(name) ? null : getSymbolPropertyElement(name);
			if (property != null) {
				result.add(alias(property, _activeScope.getLocalSymbol(name).getValues()));
			}
		}
		return result;
	}

	private static PropertyElement alias(PropertyElement property, List<JSNode> values) {
		for (JSNode value : values) {
			for (Tag tag : value.getDocumentation() == null ? new ArrayList<Tag>() : value.getDocumentation().getTags(TagType.ALIAS)) {
				return property instanceof FunctionElement ? new AliasFunctionElement((FunctionElement) property, tag.getText())
						: new AliasPropertyElement(property, tag.getText());
			}
		}
		return property;
	}

	public static synchronized List<TypeElement> getTypes() {
		// Returns a copy, so a caller can iterate over it while other inferrers keep adding types.
		return new ArrayList<TypeElement>(fTypes);
	}

	public static synchronized void clearTypes() {
		fTypes.clear();
	}

	@Override
	protected void addSubType(JSPropertyCollection symbol, TypeElement type, boolean nested) {
		synchronized (JSIndexSymbolTypeInferrer.class) {
			fTypes.add(type);
		}
	}

	@Override
	protected JSNodeTypeInferrer<String> createNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
		return new JSIndexNodeTypeInferrer(scope, project, document);
	}
}
