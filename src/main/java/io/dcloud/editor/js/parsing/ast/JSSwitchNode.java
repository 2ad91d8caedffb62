/*
 * Models switch; lacking an accept override, walkers just visit the discriminant and cases.
 */
package io.dcloud.editor.js.parsing.ast;

/**
 * switch: [expression, cases...].
 */
public class JSSwitchNode extends JSNode {

	public JSSwitchNode(JSNode... children) {
		super(JSNodeTypes.SWITCH, children);
	}
}
