package io.dcloud.editor.css.contentassist;

import com.google.gson.Gson;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.css.contentassist.model.ElementElement;
import io.dcloud.editor.css.contentassist.model.PropertyElement;
import io.dcloud.editor.css.contentassist.model.ValueElement;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the built-in CSS metadata, read once from css.json beside this class: selector elements,
 * pseudo-classes, properties and functions.
 */
public class CSSIndexQueryHelper {

	private static final Metadata METADATA = load();

	private static class Metadata {
		List<ElementElement> elements;
		List<ElementElement> pseudoClasses;
		List<PropertyElement> properties;
		List<ValueElement> functions;
	}

	private static Metadata load() {
		try (Reader reader = new InputStreamReader(CSSIndexQueryHelper.class.getResourceAsStream("css.json"),
				StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, Metadata.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The metadata is the same for every project and document.
	 */
	public static CSSIndexQueryHelper createIndexHelper(Project project, TextDocument document) {
		return new CSSIndexQueryHelper();
	}

	public List<ElementElement> getElements() {
		return METADATA.elements;
	}

	public List<ElementElement> getPseudoClasses() {
		return METADATA.pseudoClasses;
	}

	public List<PropertyElement> getProperties() {
		return METADATA.properties;
	}

	/**
	 * @return the functions, each named by its signature such as "rgb(red, green, blue)"
	 */
	public List<ValueElement> getFunctions() {
		return METADATA.functions;
	}

	/**
	 * @return the property of that name, null if there is none
	 */
	public PropertyElement getProperty(String name) {
		for (PropertyElement property : METADATA.properties) {
			if (property.getName().equals(name)) {
				return property;
			}
		}
		return null;
	}

	/**
	 * @return the sub-properties of the property, such as "border-style" of "border"
	 */
	public List<PropertyElement> getSubProperties(PropertyElement property) {
		List<PropertyElement> result = new ArrayList<PropertyElement>();
		for (String name : property.getSubs()) {
			result.add(getProperty(name));
		}
		return result;
	}
}
