/*
 * Offers properties that may be imported when the cursor sits inside an import declaration. It
 * walks up from the active node to the nearest enclosing import declaration and passes that node's
 * global scope, with the project, document, offset and an empty symbol list, to
 * addPropertyFromImport. Proposals are labelled with the bare property name.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.build.util.AssistHelper;
import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * import JS properties
 */
public class AddImportPropertyStrategy extends CommonStrategy {

	public AddImportPropertyStrategy() {
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, final LocationInfo location, final int offset) {
		AssistHelper.checkState();
		// Without an active node there is nothing to walk up from, so no proposals are made.
		if (null == location.activeNode) {
			return;
		}
		IParseNode importNode = null;
		for (IParseNode parentNode = location.activeNode.getParent(); parentNode != null;
				parentNode = parentNode.getParent()) {
			if (parentNode instanceof JSImportDeclarationNode) {
				importNode = parentNode;
				break;
			}
		}
		if (importNode != null) {
			// calculate the right property which can import
			JSScope scope = ParseUtil.getGlobalScope(importNode);
			List<String> symbols = new ArrayList<String>();

			addPropertyFromImport(scope, getProject(), getDocument(), offset, importNode, result, symbols);
		}
	}

	@Override
	protected String getDisplayName(PropertyElement property) {
		return property.getName();
	}
}
