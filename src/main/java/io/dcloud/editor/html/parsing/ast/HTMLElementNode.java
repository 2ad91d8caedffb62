package io.dcloud.editor.html.parsing.ast;

import io.dcloud.parsing.ast.IParseNodeAttribute;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * An element from the "<" of its start tag to the ">" of its end tag, or of its start tag when it
 * has no end tag. The name keeps its case.
 */
public class HTMLElementNode extends HTMLNode {

	private final String fName;
	private final List<IParseNodeAttribute> fAttributes = new ArrayList<IParseNodeAttribute>();

	public HTMLElementNode(String name) {
		fName = name;
	}

	public String getName() {
		return fName;
	}

	public String getElementName() {
		return fName;
	}

	public String getID() {
		return getAttributeValue("id");
	}

	/**
	 * @param value
	 *            the value with its quotes as written, null when the attribute has none; its range
	 *            is then the empty one after the name
	 */
	public void addAttribute(Lexeme<?> name, Lexeme<?> value) {
		String unquoted = value == null ? "" : value.getText().replaceFirst("(?s)^([\"'])(.*?)\\1?$", "$2");
		IRange range = value != null ? value : new Range(name.getEndingOffset() + 1, name.getEndingOffset());
		fAttributes.add(new IParseNodeAttribute() {

			@Override
			public String getName() {
				return name.getText();
			}

			@Override
			public String getValue() {
				return unquoted;
			}

			@Override
			public IRange getValueRange() {
				return range;
			}
		});
	}

	/**
	 * @return the value without quotes, "" for an attribute without one, null if there is no such
	 *         attribute
	 */
	public String getAttributeValue(String name) {
		IParseNodeAttribute attribute = getAttribute(name);
		return attribute == null ? null : attribute.getValue();
	}

	public IParseNodeAttribute getAttribute(String name) {
		for (IParseNodeAttribute attribute : fAttributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public IParseNodeAttribute[] getAttributes() {
		return fAttributes.toArray(new IParseNodeAttribute[fAttributes.size()]);
	}
}
