package io.dcloud.editor.js.contentassist;

import io.dcloud.editor.js.parsing.ast.JSArrowFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.editor.js.parsing.ast.JSTreeWalker;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the assignments this.x = ... of the code it visits, a function body, leaving out the
 * functions inside it, whose this is their own; arrow functions share it.
 */
public class ThisAssignmentCollector extends JSTreeWalker {

	private final List<JSAssignmentNode> fAssignments = new ArrayList<JSAssignmentNode>();

	public List<JSAssignmentNode> getAssignments() {
		return fAssignments;
	}

	@Override
	public void visit(JSAssignmentNode node) {
		if (node.getLeftHandSide() instanceof JSGetPropertyNode
				&& ((JSGetPropertyNode) node.getLeftHandSide()).getLeftHandSide() instanceof JSThisNode) {
			fAssignments.add(node);
		}
		visitChildren(node);
	}

	@Override
	public void visit(JSFunctionNode node) {
	}

	@Override
	public void visit(JSArrowFunctionNode node) {
		visitChildren(node);
	}
}
