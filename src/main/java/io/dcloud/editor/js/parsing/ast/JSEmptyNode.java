package io.dcloud.editor.js.parsing.ast;

/**
 * Stands for something absent, such as a missing name or initializer; it has no length.
 */
public class JSEmptyNode extends JSNode {

	public JSEmptyNode(int offset) {
		super(JSNodeTypes.EMPTY);
		setLocation(offset, offset - 1);
	}

	@Override
	public boolean isEmpty() {
		return true;
	}
}
