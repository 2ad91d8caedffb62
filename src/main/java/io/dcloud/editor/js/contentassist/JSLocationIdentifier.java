package io.dcloud.editor.js.contentassist;

import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSAssignmentNode;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSConstructNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSEmptyNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSNameValuePairNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSParametersNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.editor.js.parsing.ast.JSStatementsNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.editor.js.parsing.ast.JSThisNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Range;

/**
 * Tells what the caret is in from the node before it: the name after a dot (after this. in
 * particular), a constructor, an argument, an assigned value, a declared name, a parameter, a key
 * of an object literal, a class body, new.target, the name of a function, any other name, or a
 * blank place among statements, or a string; and the range of the word being typed, empty at the caret when
 * none is.
 */
public class JSLocationIdentifier {

	private LocationType fType = LocationType.UNKNOWN;
	private IRange fRange;

	/**
	 * @param offset
	 *            the caret
	 * @param activeNode
	 *            the node holding the character before the caret
	 */
	public JSLocationIdentifier(int offset, IParseNode activeNode) {
		fRange = new Range(offset, offset - 1);
		IParseNode word = activeNode;
		if (activeNode instanceof JSGetPropertyNode) {
			word = ((JSGetPropertyNode) activeNode).getRightHandSide();
		} else if (activeNode instanceof JSStringNode) {
			fRange = new Range(activeNode.getStartingOffset() + 1, offset - 1);
			fType = LocationType.IN_STRING_VALUE;
			return;
		} else if (!(activeNode instanceof JSIdentifierNode) && !(activeNode instanceof JSThisNode) && !(activeNode instanceof JSEmptyNode)) {
			fType = blankType(activeNode);
			return;
		}
		if (word.getStartingOffset() < offset) {
			fRange = new Range(word.getStartingOffset(), offset - 1);
		}
		fType = wordType(word, word.getParent());
	}

	private static LocationType blankType(IParseNode node) {
		if (node instanceof JSParseRootNode || node instanceof JSStatementsNode) {
			return LocationType.IN_GLOBAL;
		}
		if (node instanceof JSObjectNode) {
			return LocationType.IN_OBJECT_LITERAL_PROPERTY;
		}
		if (node instanceof JSClassNode) {
			return LocationType.IN_CLASS_BODY;
		}
		if (node instanceof JSArgumentsNode) {
			return LocationType.IN_ARGUS_VALUE;
		}
		return node instanceof JSParametersNode ? LocationType.IN_PARAMETERS : LocationType.UNKNOWN;
	}

	private static LocationType wordType(IParseNode word, IParseNode parent) {
		if (parent instanceof JSGetPropertyNode && word.getIndex() == 1) {
			IParseNode lhs = parent.getFirstChild();
			if (lhs instanceof JSThisNode) {
				return LocationType.IN_THIS;
			}
			return "new".equals(lhs.getText()) ? LocationType.IN_META_PROPERTY : LocationType.IN_PROPERTY_NAME;
		}
		if (parent instanceof JSConstructNode && word.getIndex() == 0) {
			return LocationType.IN_CONSTRUCTOR;
		}
		if (parent instanceof JSArgumentsNode) {
			return LocationType.IN_ARGUS_VALUE;
		}
		if (parent instanceof JSAssignmentNode || parent instanceof JSDeclarationNode) {
			return word.getIndex() == 1 ? LocationType.IN_ASSIGN_VALUE
					: parent instanceof JSDeclarationNode ? LocationType.IN_VARIABLE_DECLARATION : LocationType.IN_VARIABLE_NAME;
		}
		if (parent instanceof JSParametersNode) {
			return LocationType.IN_PARAMETERS;
		}
		if (parent instanceof JSNameValuePairNode && parent.getParent() instanceof JSObjectNode) {
			return word.getIndex() == 0 ? LocationType.IN_OBJECT_LITERAL_PROPERTY : LocationType.IN_ASSIGN_VALUE;
		}
		if ((parent instanceof JSFunctionNode || parent instanceof JSClassNode) && word.getIndex() == 0) {
			return LocationType.NONE;
		}
		return LocationType.IN_VARIABLE_NAME;
	}

	public LocationType getType() {
		return fType;
	}

	public IRange getReplaceRange() {
		return fRange;
	}
}
