/*
 * Parses HTML from offset 10, so every printed offset is shifted by 10, and compares a string form
 * of the tree. tree prints element names as written, text nodes as # and other nodes by class
 * name, each with offsets. It does not descend into nodes whose class name mentions JS or CSS, so
 * embedded trees show only their roots.
 */
package io.dcloud.editor.html.parsing;

import static org.junit.Assert.assertEquals;

import io.dcloud.editor.html.parsing.ast.HTMLElementNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseNodeAttribute;

import org.junit.Test;

public class HTMLParserTest {

	/**
	 * Prints elements by name, text as "#" and nested roots by class, each with its offsets.
	 */
	private static String tree(IParseNode node) {
		StringBuilder result = new StringBuilder(node instanceof HTMLElementNode ? ((HTMLElementNode) node).getName()
				: node.getClass().getSimpleName().replace("HTMLTextNode", "#"));
		result.append(node.getStartingOffset()).append('-').append(node.getEndingOffset());
		if (node.hasChildren() && !node.getClass().getName().contains("JS") && !node.getClass().getName().contains("CSS")) {
			result.append('(');
			for (IParseNode child : node) {
				result.append(tree(child)).append(' ');
			}
			// Turns the space after the last child into the closing parenthesis.
			result.setCharAt(result.length() - 1, ')');
		}
		return result.toString();
	}

	private static IParseNode parse(String source, boolean nested) {
		HTMLParseState state = new HTMLParseState(source, 10);
		// With nested parsing off, script and style content stays a plain text node.
		state.setParseNestedLanguage(nested);
		return new HTMLParser().parse(state).getRootNode();
	}

	@Test
	public void buildsTheTreeAsWritten() {
		// Doctype and comment yield no nodes. The open p and i end where DIV closes, and the stray
		// end tag b is dropped, leaving separate text nodes for x and end.
		assertEquals("HTMLParseRootNode10-69(DIV25-61(img38-42 p43-55(#46-46 br47-51 i52-55(#55-55))) #62-62 #67-69)",
				tree(parse("<!DOCTYPE html><DIV><!--x--><img><p>t<br/><i>u</DIV>x</b>end", false)));
	}

	@Test
	public void readsAttributes() {
		HTMLElementNode element = (HTMLElementNode) parse("<a id=\"i\" hidden v=1 w='x>y'>", false).getChild(0);
		StringBuilder result = new StringBuilder(element.getID());
		for (IParseNodeAttribute attribute : element.getAttributes()) {
			result.append(' ').append(attribute.getName()).append('=').append(attribute.getValue()).append('@')
					.append(attribute.getValueRange().getStartingOffset()).append('-').append(attribute.getValueRange().getEndingOffset());
		}
		// Value ranges cover the value without quotes. The bare hidden gets an empty range whose
		// end is one less than its start, and the > inside quotes does not end the tag.
		assertEquals("i id=i@16-18 hidden=@26-25 v=1@29-29 w=x>y@33-37", result.toString());
		assertEquals(null, element.getAttributeValue("x"));
	}

	@Test
	public void givesScriptsAndStylesTheTreeOfTheirContent() {
		String source = "<script>if (a<b) {}</script><style>c{}</style>";
		// With nested parsing on, script and style each hold a JS or CSS root over their content,
		// and the < in a<b does not end the script.
		assertEquals("HTMLParseRootNode10-55(script10-37(JSParseRootNode18-28) style38-55(CSSParseRootNode45-47))",
				tree(parse(source, true)));
		assertEquals("HTMLParseRootNode10-55(script10-37(#18-28) style38-55(#45-47))", tree(parse(source, false)));
	}
}
