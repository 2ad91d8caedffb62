package io.dcloud.editor.js.parsing.ast;

import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * A class: [name or JSEmptyNode, JSClassExtendsNode or JSEmptyNode, members...]. Methods are
 * JSMethodNodes, fields JSNameValuePairNodes.
 */
public class JSClassNode extends JSNode {

	public JSClassNode(JSNode... children) {
		super(JSNodeTypes.CLASS, children);
	}

	public List<JSMethodNode> getMethods() {
		List<JSMethodNode> result = new ArrayList<JSMethodNode>();
		for (IParseNode child : this) {
			if (child instanceof JSMethodNode) {
				result.add((JSMethodNode) child);
			}
		}
		return result;
	}

	/**
	 * @return null without extends
	 */
	public JSClassExtendsNode getExtendsNode() {
		return getChild(1) instanceof JSClassExtendsNode ? (JSClassExtendsNode) getChild(1) : null;
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
