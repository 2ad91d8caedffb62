/*
 * Checks how JSLocationIdentifier classifies the caret position in JavaScript. Each case marks the
 * caret with |, which locate removes before parsing, and then finds the node just before it. The
 * answer is the location kind plus the start of the replace range, the word typed so far.
 */
package io.dcloud.editor.js.contentassist;

import static org.junit.Assert.assertEquals;

import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import org.junit.Test;

public class JSLocationIdentifierTest {

	/**
	 * @return the kind of location at the caret "|" and the start of the word typed there
	 */
	private static String locate(String text) {
		int caret = text.indexOf('|');
		IParseNode root = ParserPoolFactory.parse(ParserPoolFactory.JS, text.replace("|", "")).getRootNode();
		// caret - 1 is the offset of the last character before the caret.
		JSLocationIdentifier identifier = new JSLocationIdentifier(caret, root.getNodeAtOffset(caret - 1));
		return identifier.getType() + " " + identifier.getReplaceRange().getStartingOffset();
	}

	@Test
	public void theNodeBeforeTheCaretTellsTheLocation() {
		// Cases come as source and expected pairs. In a.bc| the range starts at 2, the b after the
		// dot; in a;\n | it starts at the caret, 4, since nothing has been typed.
		String[] cases = { "a.|", "IN_PROPERTY_NAME 2", "a.bc|", "IN_PROPERTY_NAME 2", "this.x|", "IN_THIS 5", "new.t|", "IN_META_PROPERTY 4",
				"new Fo|", "IN_CONSTRUCTOR 4", "f(a, b|)", "IN_ARGUS_VALUE 5", "x = y|", "IN_ASSIGN_VALUE 4", "var v|", "IN_VARIABLE_DECLARATION 4",
				"var v = w|", "IN_ASSIGN_VALUE 8", "function f(p|) {}", "IN_PARAMETERS 11", "({ke|", "IN_OBJECT_LITERAL_PROPERTY 2",
				"({k: v|})", "IN_ASSIGN_VALUE 5", "function na|", "NONE 9", "con|", "IN_VARIABLE_NAME 0", "f('./a|')", "IN_STRING_VALUE 3",
				"a;\n |", "IN_GLOBAL 4" };
		for (int i = 0; i < cases.length; i += 2) {
			assertEquals(cases[i], cases[i + 1], locate(cases[i]));
		}
	}
}
