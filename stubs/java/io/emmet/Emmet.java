/*
 * Stands in for the Emmet engine of the editor's Emmet plug-in, which no registry here serves:
 * expands HTML abbreviations (> + ^ * ( ) # . [attr] {text} $, implicit and empty elements) into
 * one line of markup. Snippet names (a:link, html:5, !) are not expanded.
 */
package io.emmet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Emmet {

	private static final Emmet INSTANCE = new Emmet();

	private static final String EMPTY = " area base br col embed hr img input link meta param source track wbr ";

	/** Tags that a single word expands to; any other single word is plain text. */
	private static final String TAGS = EMPTY + "html head title style script noscript body section nav article aside "
			+ "h1 h2 h3 h4 h5 h6 header footer address main p pre blockquote ol ul li dl dt dd figure figcaption div a em "
			+ "strong small s cite q abbr code sub sup i b u mark span ins del iframe object video audio canvas map svg "
			+ "table caption colgroup tbody thead tfoot tr td th form label button select optgroup option textarea "
			+ "fieldset legend details summary dialog template ";

	/** Parent tags and the tag their unnamed children take; all others give div. */
	private static final String[][] IMPLICIT = { { " ul ol ", "li" }, { " table tbody thead tfoot ", "tr" },
			{ " tr ", "td" }, { " select optgroup ", "option" }, { " a b i em span strong small code label button ", "span" } };

	private static final Pattern NUMBER = Pattern.compile("\\$+");

	public static Emmet getSingleton() {
		return INSTANCE;
	}

	/**
	 * The markup of the abbreviation, or null when it is no abbreviation.
	 */
	public String expand(String abbreviation) {
		if (abbreviation.matches("[a-z][a-z0-9]*") && !TAGS.contains(" " + abbreviation + " ")) {
			return null;
		}
		try {
			Parser parser = new Parser(abbreviation);
			List<Node> nodes = parser.list();
			if (parser.pos < abbreviation.length()) {
				return null;
			}
			StringBuilder out = new StringBuilder();
			render(nodes, "", 1, out);
			return out.toString();
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** An element, a text (no name, only text) or a group; count is its multiplication. */
	private static class Node {
		String name = "";
		String text;
		boolean group;
		int count = 1;
		final Map<String, String> attributes = new LinkedHashMap<String, String>();
		final List<Node> children = new ArrayList<Node>();
	}

	private static class Parser {
		final String s;
		int pos;

		Parser(String s) {
			this.s = s;
		}

		/** Items joined by > + ^ up to a closing parenthesis or the end. */
		List<Node> list() {
			List<Node> top = new ArrayList<Node>();
			Deque<List<Node>> outer = new ArrayDeque<List<Node>>();
			List<Node> level = top;
			while (true) {
				Node node = item();
				level.add(node);
				if (eat('>')) {
					outer.push(level);
					level = node.children;
				} else if (at('^')) {
					while (eat('^')) {
						if (!outer.isEmpty()) {
							level = outer.pop();
						}
					}
				} else if (!eat('+')) {
					return top;
				}
			}
		}

		Node item() {
			Node node = new Node();
			if (eat('(')) {
				node.group = true;
				node.children.addAll(list());
				if (!eat(')')) {
					throw new IllegalArgumentException(s);
				}
			} else {
				if (pos < s.length() && Character.isLetter(s.charAt(pos))) {
					node.name = word();
					// A snippet name such as a:link or html:5 is no tag.
					if (node.name.contains(":")) {
						throw new IllegalArgumentException(s);
					}
				}
				boolean named = !node.name.isEmpty();
				for (;; named = true) {
					if (eat('#')) {
						node.attributes.put("id", word());
					} else if (eat('.')) {
						node.attributes.merge("class", word(), (a, b) -> a + " " + b);
					} else if (eat('[')) {
						attributes(node);
					} else if (eat('{')) {
						node.text = until('}');
					} else {
						break;
					}
				}
				if (!named) {
					throw new IllegalArgumentException(s);
				}
			}
			if (eat('*')) {
				int start = pos;
				while (pos < s.length() && Character.isDigit(s.charAt(pos))) {
					pos++;
				}
				node.count = Integer.parseInt(s.substring(start, pos));
			}
			return node;
		}

		/** name, name="value", name='value' or name=value, up to the closing bracket. */
		void attributes(Node node) {
			while (!eat(']')) {
				if (eat(' ')) {
					continue;
				}
				int start = pos;
				while (pos < s.length() && " =]".indexOf(s.charAt(pos)) < 0) {
					pos++;
				}
				String name = s.substring(start, pos);
				String value = "";
				if (eat('=')) {
					if (eat('"') || eat('\'')) {
						value = until(s.charAt(pos - 1));
					} else {
						start = pos;
						while (pos < s.length() && " ]".indexOf(s.charAt(pos)) < 0) {
							pos++;
						}
						value = s.substring(start, pos);
					}
				}
				if (name.isEmpty()) {
					throw new IllegalArgumentException(s);
				}
				node.attributes.put(name, value);
			}
		}

		String word() {
			int start = pos;
			while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || "-_:$".indexOf(s.charAt(pos)) >= 0)) {
				pos++;
			}
			if (start == pos) {
				throw new IllegalArgumentException(s);
			}
			return s.substring(start, pos);
		}

		String until(char end) {
			int start = pos;
			pos = s.indexOf(end, pos);
			if (pos < 0) {
				throw new IllegalArgumentException(s);
			}
			return s.substring(start, pos++);
		}

		boolean at(char c) {
			return pos < s.length() && s.charAt(pos) == c;
		}

		boolean eat(char c) {
			return at(c) && ++pos > 0;
		}
	}

	/** Writes the nodes inside parent; index is the repetition number that $ stands for. */
	private static void render(List<Node> nodes, String parent, int index, StringBuilder out) {
		for (Node node : nodes) {
			for (int i = 1; i <= node.count; i++) {
				int n = node.count > 1 ? i : index;
				if (node.group || node.name.isEmpty() && node.attributes.isEmpty()) {
					out.append(node.text == null ? "" : number(node.text, n));
					render(node.children, parent, n, out);
					continue;
				}
				String name = node.name.isEmpty() ? implicit(parent) : number(node.name, n);
				out.append('<').append(name);
				for (Map.Entry<String, String> attribute : node.attributes.entrySet()) {
					out.append(' ').append(number(attribute.getKey(), n)).append("=\"")
							.append(number(attribute.getValue(), n)).append('"');
				}
				out.append('>');
				if (EMPTY.contains(" " + name + " ") && node.text == null && node.children.isEmpty()) {
					continue;
				}
				out.append(node.text == null ? "" : number(node.text, n));
				render(node.children, name, n, out);
				out.append("</").append(name).append('>');
			}
		}
	}

	private static String implicit(String parent) {
		for (String[] rule : IMPLICIT) {
			if (rule[0].contains(" " + parent + " ")) {
				return rule[1];
			}
		}
		return "div";
	}

	/** Replaces each run of $ with the index, zero-padded to the run's length. */
	private static String number(String value, int index) {
		return NUMBER.matcher(value).replaceAll(m -> String.format("%0" + m.group().length() + "d", index));
	}
}
