package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The symbols of a program or of one function body, with the scopes of the functions inside it.
 */
public class JSScope {

	private JSScope fParent;
	private final List<JSScope> fChildren = new ArrayList<JSScope>();
	private final JSPropertyCollection fObject = new JSPropertyCollection("", null);
	private final JSTypeCollection fTypes = new JSTypeCollection();
	private final Map<String, Collection<PropertyElement>> fCachedProperties = new HashMap<String, Collection<PropertyElement>>();
	private IRange fRange;

	public JSScope getParentScope() {
		return fParent;
	}

	public JSScope getRootScope() {
		return fParent == null ? this : fParent.getRootScope();
	}

	public void addScope(JSScope scope) {
		scope.fParent = this;
		fChildren.add(scope);
	}

	public IRange getRange() {
		return fRange;
	}

	public void setRange(IRange range) {
		fRange = range;
	}

	/**
	 * @return the symbol table of this scope alone
	 */
	public JSPropertyCollection getObject() {
		return fObject;
	}

	/**
	 * @return the symbol here or in an enclosing scope, or null
	 */
	public JSPropertyCollection getSymbol(String name) {
		for (JSScope scope = this; scope != null && name != null; scope = scope.fParent) {
			if (scope.fObject.hasProperty(name)) {
				return scope.fObject.getProperty(name);
			}
		}
		return null;
	}

	public boolean hasSymbol(String name) {
		return getSymbol(name) != null;
	}

	public JSPropertyCollection getLocalSymbol(String name) {
		return fObject.getProperty(name);
	}

	public boolean hasLocalSymbol(String name) {
		return fObject.hasProperty(name);
	}

	public List<String> getLocalSymbolNames() {
		return fObject.getPropertyNames();
	}

	/**
	 * @return the names visible here, the innermost first
	 */
	public List<String> getSymbolNames() {
		List<String> names = new ArrayList<String>();
		for (JSScope scope = this; scope != null; scope = scope.fParent) {
			for (String name : scope.getLocalSymbolNames()) {
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/**
	 * Adds a value to the symbol of this scope, making the symbol when missing.
	 */
	public void addSymbol(String name, JSNode value) {
		fObject.addProperty(name).addValue(value);
	}

	/**
	 * @return the innermost scope whose range holds the offset, this scope when none of its
	 *         children does
	 */
	public JSScope getScopeAtOffset(int offset) {
		for (JSScope child : fChildren) {
			IRange range = child.fRange;
			if (range != null && range.getStartingOffset() <= offset && offset <= range.getEndingOffset()) {
				return child.getScopeAtOffset(offset);
			}
		}
		return this;
	}

	public JSTypeCollection getTypes() {
		return fTypes;
	}

	public boolean hasType(String typeName) {
		return getTypePropertyCollection(typeName) != null;
	}

	/**
	 * @return the members of a type made in this program, found from any of its scopes
	 */
	public JSPropertyCollection getTypePropertyCollection(String typeName) {
		return fParent != null ? fParent.getTypePropertyCollection(typeName) : fTypes.getPropertyCollection(typeName);
	}

	public Collection<PropertyElement> getCachedProperty(String name) {
		return fCachedProperties.get(name);
	}

	public void addCachedProperty(String name, Collection<PropertyElement> properties) {
		fCachedProperties.put(name, properties);
	}

	/**
	 * Forgets what inference has learned in this scope and the ones inside it.
	 */
	public void reset() {
		fObject.reset();
		fCachedProperties.clear();
		for (JSScope child : fChildren) {
			child.reset();
		}
	}
}
