/*
 * Reuses AddThisPropertyStrategy's inference on the object expression of each with statement that
 * encloses the caret, so the members of all nested with objects are proposed.
 */
package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSWithNode;

import java.util.Collection;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes, inside with (object) { ... }, the members of the object of each enclosing with.
 */
public class AddWithPropertyStrategy extends AddThisPropertyStrategy {

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
		// Anything other than a JavaScript node, including null, yields nothing.
		if (location.activeNode instanceof JSNode) {
			for (JSWithNode with : ParseUtil.getContainingWithNodes((JSNode) location.activeNode)) {
				addNodeProperties(result, with.getExpression(), location, offset);
			}
		}
	}
}
