package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes the members of this, after "this.": those its inferred types carry, such as a
 * component's data and methods, and those the index has for its named types, such as Vue's.
 */
public class AddThisPropertyStrategy extends CommonStrategy {

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
		JSGetPropertyNode node = ParseUtil.getGetPropertyNode(location.activeNode, location.statement);
		if (node != null) {
			addNodeProperties(result, node.getLeftHandSide(), location, offset);
		}
	}

	/**
	 * Adds the members of the types inferred for the node in the scope at the offset.
	 */
	protected void addNodeProperties(Collection<ICompletionProposal> result, IParseNode node, LocationInfo location, int offset) {
		JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(ParseUtil.getScopeAtOffset(node, offset), getProject(),
				getDocument(), indexHelper);
		inferrer.setContextType(location.context);
		Set<String> queried = new HashSet<String>();
		for (TypeElement type : inferrer.getTypes(node)) {
			for (PropertyElement property : type.getProperties()) {
				result.add(createCompletion(property, 999));
			}
			if (!type.hasProperties() && StringUtil.isNotEmpty(type.getName()) && queried.add(type.getName())) {
				addTypePropertiesByIndex(result, type.getName(), offset, 999, null);
			}
		}
	}
}
