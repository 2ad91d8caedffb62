/*
 * Function node with the children name, parameters and body; getReturnNodes searches the body
 * recursively to gather its return statements.
 */
package io.dcloud.editor.js.parsing.ast;

import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A function: [name or JSEmptyNode, JSParametersNode, JSStatementsNode body].
 */
public class JSFunctionNode extends JSNode {

	public JSFunctionNode(JSNode name, JSNode parameters, JSNode body) {
		this(JSNodeTypes.FUNCTION, name, parameters, body);
	}

	protected JSFunctionNode(short nodeType, JSNode name, JSNode parameters, JSNode body) {
		super(nodeType, name, parameters, body);
	}

	public JSNode getName() {
		return child(0);
	}

	public JSNode getParameters() {
		return child(1);
	}

	/**
	 * The body is read as the last child, which in the three-child layout is index 2.
	 */
	public JSNode getBody() {
		return (JSNode) getLastChild();
	}

	/**
	 * @return the return statements of the body, leaving out those of nested functions
	 */
	public List<JSReturnNode> getReturnNodes() {
		List<JSReturnNode> result = new ArrayList<JSReturnNode>();
		addReturnNodes(getBody(), result);
		return result;
	}

	private static void addReturnNodes(IParseNode node, List<JSReturnNode> result) {
		for (IParseNode child : node) {
			// A return is collected but not descended into, so its own expression is not searched.
			if (child instanceof JSReturnNode) {
				result.add((JSReturnNode) child);
			} else if (!(child instanceof JSFunctionNode || child instanceof JSArrowFunctionNode
					|| child instanceof JSClassNode)) {
				// Nested functions, arrows and classes are skipped because their returns belong to
				// them, and every other node is searched depth-first.
				addReturnNodes(child, result);
			}
		}
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
