/*
 * Turns a doc comment into a DocumentationBlock: parse strips the comment markers, splits the text
 * at lines starting with '@', and tag reads each piece into a Tag, ExtendsTag or ParamTag. Braced
 * types go through parseType, a recursive-descent reader over the shared fSource and fPos cursor,
 * so one instance handles one parse at a time.
 */
package io.dcloud.editor.js.sdoc.parsing;

import io.dcloud.editor.js.sdoc.model.ClassType;
import io.dcloud.editor.js.sdoc.model.DocumentationBlock;
import io.dcloud.editor.js.sdoc.model.ExtendsTag;
import io.dcloud.editor.js.sdoc.model.FunctionType;
import io.dcloud.editor.js.sdoc.model.ParamTag;
import io.dcloud.editor.js.sdoc.model.Tag;
import io.dcloud.editor.js.sdoc.model.TagType;
import io.dcloud.editor.js.sdoc.model.Type;
import io.dcloud.editor.js.sdoc.model.Usage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads doc comments and the type expressions in them: names with dots, A|B or A,B, T[],
 * Array<T>, Class<T>, Function(A,B):R and Function<R>.
 */
public class SDocParser {

	private static final Pattern TAG = Pattern.compile("@(\\S*)\\s*(.*)", Pattern.DOTALL);

	/** "[name=default]", "...name" or "name", then the text */
	private static final Pattern NAMED = Pattern.compile("(\\[\\s*([^\\]=\\s]*)[^\\]]*\\]|(\\.\\.\\.)?(\\S+))?\\s*(.*)", Pattern.DOTALL);

	private String fSource;
	private int fPos;

	public List<Type> parseType(String source) throws Exception {
		fSource = source;
		fPos = 0;
		List<Type> types = types();
		// Leftover text is an error: "String x" reads String, then fails on 'x'.
		if (peek() != 0) {
			throw new Exception("Unexpected '" + peek() + "' in type " + source);
		}
		return types;
	}

	/**
	 * @param comment
	 *            the comment from "/**" to its end
	 */
	public DocumentationBlock parse(String comment) {
		String text = comment.replaceFirst("^/\\*\\*", "").replaceFirst("\\*/$", "").replaceAll("(?m)^[ \\t]*\\*? ?", "");
		// The added newline keeps parts[0] as the description even when the text opens with a tag,
		// since split drops an empty first piece from a zero-width match at index 0.
		String[] parts = ("\n" + text).split("(?m)^[ \\t]*(?=@)");
		List<Tag> tags = new ArrayList<Tag>();
		for (int i = 1; i < parts.length; i++) {
			tags.add(tag(parts[i].trim()));
		}
		return new DocumentationBlock(parts[0].trim(), tags);
	}

	private Tag tag(String text) {
		Matcher tag = TAG.matcher(text);
		tag.matches();
		TagType type = TagType.get(tag.group(1));
		String rest = tag.group(2);
		List<Type> types = Collections.emptyList();
		int close = rest.startsWith("{") ? matchingBrace(rest) : -1;
		try {
			if (close > 0) {
				// rest moves past the braces only once the type parses; on failure types stay
				// empty and rest keeps the braced text.
				types = parseType(rest.substring(1, close));
				rest = rest.substring(close + 1).trim();
			} else if (type == TagType.EXTENDS) {
				// Braces are optional here: "@extends Base" reads Base from the first word, which
				// stays in the text.
				types = parseType(rest.split("\\s")[0]);
			}
		} catch (Exception e) {
			// a type that cannot be read is left out
		}
		if (type == TagType.EXTENDS) {
			return new ExtendsTag(types, rest);
		}
		if (type != TagType.PARAM && type != TagType.PROPERTY) {
			return new Tag(type, types, rest);
		}
		Matcher m = NAMED.matcher(rest);
		m.matches();
		// "[size=10] the size" gives size, OPTIONAL; "...args" gives args, ZERO_OR_MORE; a bare
		// name is REQUIRED; an empty rest leaves the name null.
		Usage usage = m.group(2) != null ? Usage.OPTIONAL : m.group(3) != null ? Usage.ZERO_OR_MORE : Usage.REQUIRED;
		return new ParamTag(type, types, m.group(2) != null ? m.group(2) : m.group(4), usage, m.group(5));
	}

	/**
	 * Counts nesting: "{{a}} x" gives 4; -1 when the first brace never closes.
	 */
	private static int matchingBrace(String text) {
		int depth = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '{') {
				depth++;
			} else if (text.charAt(i) == '}' && --depth == 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Skipped whitespace stays consumed; 0 marks the end of the text.
	 */
	private char peek() {
		while (fPos < fSource.length() && Character.isWhitespace(fSource.charAt(fPos))) {
			fPos++;
		}
		return fPos < fSource.length() ? fSource.charAt(fPos) : 0;
	}

	private boolean eat(char c) {
		if (peek() == c) {
			fPos++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws Exception {
		if (!eat(c)) {
			throw new Exception("Expected '" + c + "' in type " + fSource);
		}
	}

	private List<Type> types() throws Exception {
		List<Type> result = new ArrayList<Type>();
		do {
			result.add(type());
		} while (eat('|') || eat(','));
		return result;
	}

	private Type type() throws Exception {
		// Skips leading whitespace; a "..." marker is dropped, so "...String" reads as String.
		peek();
		if (fSource.startsWith("...", fPos)) {
			fPos += 3;
		}
		int start = fPos;
		while (fPos < fSource.length() && (Character.isLetterOrDigit(fSource.charAt(fPos)) || "_$.*".indexOf(fSource.charAt(fPos)) >= 0)) {
			fPos++;
		}
		String name = fSource.substring(start, fPos);
		if (name.isEmpty()) {
			throw new Exception("Expected a type name in " + fSource);
		}
		Type type;
		if (name.equals("Function")) {
			List<Type> parameters = Collections.emptyList();
			List<Type> returns = Collections.emptyList();
			if (eat('(')) {
				parameters = peek() == ')' ? parameters : types();
				expect(')');
			}
			if (eat('<')) {
				returns = types();
				expect('>');
			} else if (eat(':')) {
				returns = Collections.singletonList(type());
			}
			type = new FunctionType(parameters, returns);
		} else if (name.equals("Class") && eat('<')) {
			// Only one inner type is read: Class<A|B> fails at '|' in expect('>').
			type = new ClassType(type());
			expect('>');
		} else {
			if (eat('<')) {
				types();
				expect('>');
			}
			// Type arguments are only checked; the name keeps the text from start to fPos without
			// whitespace, so "Array< String >" becomes "Array<String>".
			type = new Type(fSource.substring(start, fPos).replaceAll("\\s", ""));
		}
		// "[]" must follow with no space; "String[][]" becomes Array<Array<String>>, and only the
		// name survives the wrapping.
		while (fSource.startsWith("[]", fPos)) {
			fPos += 2;
			type = new Type("Array<" + type.getName() + ">");
		}
		return type;
	}
}
