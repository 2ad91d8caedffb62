/*
 * Completes the values of a CSS property set from script through a style object, such as a value
 * assigned to style.fontSize. The property name is read from the property access around the
 * current node, converted with matchHumpName and looked up in the project's CSS index. The values
 * of that property and of its sub-properties are offered.
 */
package io.dcloud.editor.html.ext;

import com.prirovio.core.utils.RegularUtils;
import com.prirovio.language.Completion;

import io.dcloud.core.util.CollectionsUtil;
import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.css.contentassist.CSSIndexQueryHelper;
import io.dcloud.editor.css.contentassist.model.PropertyElement;
import io.dcloud.editor.css.contentassist.model.ValueElement;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.htmlext.IJSActivationCharAware;
import io.dcloud.editor.js.htmlext.IJSCurrentNodeAware;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class HTMLStyleObjectSpecialListHandler extends CommonSpecialListHandler implements IJSCurrentNodeAware,IJSActivationCharAware {
	// Node 属性
	private JSNode currentNode = null;

	private char activationChar;

	private boolean autoActivated;
	
	/*
	 * 根据type，动态补齐css属性
	 */
	@Override
	public void doComputeSpecialProposals(int offset, IRange repalceRange, Set<ICompletionProposal> result, boolean isHTML) {
		if (currentNode != null) {
			// The lookup tries the statement's parse tree first and visits the AST only when that
			// finds nothing.
			JSGetPropertyNode getNode = ParseUtil.getGetPropertyNode(currentNode, currentNode.getContainingStatementNode());
			// 修复ast树中不能解析的情况
			if(getNode == null) {
				getNode = ParseUtil.getGetPropertyNodeByVisitAst(currentNode, currentNode.getContainingStatementNode());
			}
			IParseNode parseNode = getNode.getRightHandSide();
			String jsCssProp = parseNode.getText();
			// When completion fired on its own, the inherited check on the typed character can
			// cancel it; explicit requests always continue.
			if(autoActivated && !checkNeedReContentAssist(jsCssProp, activationChar)) {
				return;
			}
			
			String cssProp = RegularUtils.matchHumpName(jsCssProp);
			CSSIndexQueryHelper queryHelper = CSSIndexQueryHelper.createIndexHelper(getProject(), getDocument());
			PropertyElement prop = queryHelper.getProperty(cssProp);
			// A name not found as is retried with a leading "-", so vendor-prefixed properties can
			// match.
			if(prop == null) {
				prop = queryHelper.getProperty("-" + cssProp);
			}
			if(prop != null) {
				addAllProposals(repalceRange, result, prop, isHTML);
				// Properties with sub-properties also offer each sub-property's values.
				if(!CollectionsUtil.isEmpty(prop.getSubs())) {
					List<PropertyElement> subPropertys = queryHelper.getSubProperties(prop);
					if(!CollectionsUtil.isEmpty(subPropertys)){
						for(PropertyElement subProperty : subPropertys) {
							if(subProperty != null) {
								addAllProposals(repalceRange, result, subProperty, isHTML);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Skips values with empty names and strips quotes from names; a repeated name keeps the last
	 * description. All are added as high-relevance attributes.
	 */
	private void addAllProposals(IRange repalceRange, Set<ICompletionProposal> result,
								 PropertyElement subProperty, boolean isHTML){
		List<ValueElement> subsValues = subProperty.getValues();
		Map<String, String> subsValueResults = new HashMap<>();
		if(subsValues != null && !subsValues.isEmpty()) {
			for(ValueElement val : subsValues) {
				if(StringUtil.isEmpty(val.getName())) {
					continue;
				}
				subsValueResults.put(val.getName().replace("\"", ""), val.getDescription());
			}
		}
		this.addProposals(repalceRange, result, subsValueResults, Completion.Type.ATTRIBUTE, Completion.RELEVANCE_HIGH, isHTML);
	}
	
	@Override
	public void setCurrentNode(JSNode node) {
		this.currentNode = node;

	}

	@Override
	public void setActivationChar(char activationChar) {
		this.activationChar = activationChar;
	}

	@Override
	public void setAutoActivated(boolean autoActivated) {
		this.autoActivated = autoActivated;
	}

}
