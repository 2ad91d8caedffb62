/*
 * Walks a JavaScript tree and records a new PropertyElement for each property access, named by the
 * text to the right of the dot. Access with an empty right side is skipped, and the recorded
 * members have no owner or types.
 */
package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collects a member for each property access x.name in the tree it walks.
 */
public class JSGetPropertyCollector extends JSTreeWalker {

	private final List<PropertyElement> fProperties = new ArrayList<PropertyElement>();

	@Override
	public void visit(JSGetPropertyNode node) {
		String name = node.getRightHandSide().getText();
		// An empty right side gives no member, so only named accesses are recorded.
		if (!name.isEmpty()) {
			PropertyElement property = new PropertyElement();
			property.setName(name);
			fProperties.add(property);
		}
		// Children are walked after the node itself, so accesses nested in the left side are
		// collected too, and the outer name comes first.
		visitChildren(node);
	}

	public Collection<PropertyElement> getProperties() {
		// Returns the live list with repeats kept, so the same name accessed twice appears twice.
		return fProperties;
	}
}
