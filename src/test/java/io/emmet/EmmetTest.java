/*
 * Expands abbreviations through the shared Emmet instance and compares the one-line markup. Where
 * the text is no abbreviation, it checks for null instead.
 */
package io.emmet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EmmetTest {

	private static String expand(String abbreviation) {
		return Emmet.getSingleton().expand(abbreviation);
	}

	@Test
	public void operatorsNestJoinClimbRepeatAndGroup() {
		// Each ^ climbs one level, so ul becomes a sibling of div.
		assertEquals("<div><p></p><span></span></div><ul></ul>", expand("div>p+span^ul"));
		assertEquals("<a><b><c></c></b></a><d></d>", expand("a>b>c^^d"));
		assertEquals("<dl><dt></dt><dd></dd><dt></dt><dd></dd></dl><p></p>", expand("dl>(dt+dd)*2^p"));
		assertEquals("<ol><li><a>1</a></li><li><a>2</a></li></ol>", expand("ol>li*2>a{$}"));
	}

	@Test
	public void attributesTextAndNumbering() {
		// $$ pads to two digits, giving 01. The two class parts join with a space, and a valueless
		// attribute gets "".
		assertEquals("<p class=\"a b\" id=\"x01\" title=\"t 1\" data-n=\"1\" hidden=\"\">hi</p>",
				expand("p.a#x$$.b[title=\"t $\" data-n=$ hidden]{hi}"));
		assertEquals("<h1></h1><h2></h2>", expand("h$*2"));
		assertEquals("<p>a <b>b</b></p>", expand("p>{a }+b{b}"));
	}

	@Test
	public void unnamedElementsFollowTheirParentAndEmptyElementsDoNotClose() {
		assertEquals("<div class=\"x\"></div>", expand(".x"));
		assertEquals("<table><tr class=\"r\"><td colspan=\"2\"></td></tr></table><select><option id=\"o\"></option></select>",
				expand("table>.r>[colspan=2]^^select>#o"));
		assertEquals("<ul><li class=\"a\"></li></ul><span><span id=\"b\"></span></span>", expand("ul>.a^span>#b"));
		// Empty elements get no closing tag.
		assertEquals("<img><br><input type=\"text\">", expand("img+br+input[type=text]"));
	}

	@Test
	public void plainTextIsNoAbbreviation() {
		// Each case fails for one reason: an unknown single word, a missing class name, an
		// unclosed group, bracket or brace, a stray parenthesis, a count without digits, a
		// trailing operator, or a leading digit.
		for (String text : new String[] { "", "hello", "a.", "(a", "a)", "a*", "p[x", "3.5", "a+", "p{x" }) {
			assertNull(text, expand(text));
		}
	}
}
