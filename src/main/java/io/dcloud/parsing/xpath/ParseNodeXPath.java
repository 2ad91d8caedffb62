package io.dcloud.parsing.xpath;

import org.jaxen.BaseXPath;
import org.jaxen.JaxenException;

/**
 * An XPath over parse nodes; see {@link ParseNodeNavigator} for the element names.
 */
public class ParseNodeXPath extends BaseXPath {

	private static final long serialVersionUID = 1L;

	public ParseNodeXPath(String xpathExpr) throws JaxenException {
		super(xpathExpr, new ParseNodeNavigator());
	}
}
