/*
 * Lets jaxen run XPath queries over parse trees. The child axis comes from getChildren and the
 * parent axis from getParent, and every node counts as an element with no namespace and an empty
 * string value. Element names come from the Java class, so a query selects nodes by class and
 * cannot test text or attributes. A root's comment nodes are not reached, because they are not
 * among its children.
 */
package io.dcloud.parsing.xpath;

import io.dcloud.parsing.ast.IParseNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenException;
import org.jaxen.XPath;

/**
 * Shows parse nodes to jaxen as elements without attributes or text. An element is named after
 * its class without the language prefix and the "Node" suffix, first letter lower case:
 * JSInvokeNode is "invoke".
 */
public class ParseNodeNavigator extends DefaultNavigator {

	private static final long serialVersionUID = 1L;

	@Override
	public String getElementName(Object node) {
		// The first replace drops a run of capitals only when another capital follows it.
		// HTMLElementNode gives HTML removed, then Node removed, then element. ParseNode has no
		// such run, so it loses only Node and becomes parse.
		String name = node.getClass().getSimpleName().replaceFirst("^[A-Z]+(?=[A-Z])", "").replaceFirst("Node$", "");
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	@Override
	public Iterator<?> getChildAxisIterator(Object node) {
		return Arrays.asList(((IParseNode) node).getChildren()).iterator();
	}

	@Override
	public Iterator<?> getParentAxisIterator(Object node) {
		IParseNode parent = ((IParseNode) node).getParent();
		// A root gets an empty parent axis rather than a single null entry.
		return parent == null ? Collections.emptyIterator() : Collections.singletonList(parent).iterator();
	}

	@Override
	public Object getParentNode(Object node) {
		return ((IParseNode) node).getParent();
	}

	@Override
	public boolean isElement(Object node) {
		return node instanceof IParseNode;
	}

	@Override
	public String getElementQName(Object node) {
		return getElementName(node);
	}

	@Override
	public String getElementNamespaceUri(Object node) {
		return "";
	}

	@Override
	public String getElementStringValue(Object node) {
		// Every string value is empty, so a predicate comparing a node's value matches only the
		// empty string.
		return "";
	}

	@Override
	public XPath parseXPath(String xpath) throws JaxenException {
		// Expressions parsed through this navigator stay bound to parse nodes, because each one
		// gets a navigator of this kind.
		return new ParseNodeXPath(xpath);
	}

	// No attributes, namespaces, text or other kinds of node.
	@Override
	public String getAttributeName(Object attr) { return null; }
	@Override
	public String getAttributeNamespaceUri(Object attr) { return null; }
	@Override
	public String getAttributeQName(Object attr) { return null; }
	@Override
	public String getAttributeStringValue(Object attr) { return null; }
	@Override
	public String getCommentStringValue(Object comment) { return null; }
	@Override
	public String getNamespacePrefix(Object ns) { return null; }
	@Override
	public String getNamespaceStringValue(Object ns) { return null; }
	@Override
	public String getTextStringValue(Object text) { return null; }
	@Override
	public String translateNamespacePrefixToUri(String prefix, Object element) { return null; }
	@Override
	public boolean isAttribute(Object node) { return false; }
	@Override
	public boolean isComment(Object node) { return false; }
	@Override
	public boolean isDocument(Object node) { return false; }
	@Override
	public boolean isNamespace(Object node) { return false; }
	@Override
	public boolean isText(Object node) { return false; }
	@Override
	public boolean isProcessingInstruction(Object node) { return false; }
}
