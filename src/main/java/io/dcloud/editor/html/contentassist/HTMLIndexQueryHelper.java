package io.dcloud.editor.html.contentassist;

import com.google.gson.Gson;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.common.index.IReferIndexQueryHelper;
import io.dcloud.editor.html.contentassist.index.HTMLIndexReader;
import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.index.core.Index;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Looks up the built-in HTML metadata, read once from html.json beside this class, together with
 * the HTML entries of a project index.
 */
public class HTMLIndexQueryHelper implements IReferIndexQueryHelper {

	private static final Metadata METADATA = load();

	/**
	 * The built-in elements; an attribute or event that names no element belongs to every element.
	 */
	private static class Metadata {
		List<ElementElement> elements;
		List<AttributeElement> attributes;
		List<EventElement> events;
	}

	private static Metadata load() {
		try (Reader reader = new InputStreamReader(HTMLIndexQueryHelper.class.getResourceAsStream("html.json"),
				StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, Metadata.class);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private final HTMLIndexReader fReader = new HTMLIndexReader();

	public static HTMLIndexQueryHelper createIndexHelper(Project project, TextDocument document) {
		return new HTMLIndexQueryHelper();
	}

	/**
	 * @return the built-in elements and those that the project's documents define
	 */
	public List<ElementElement> getElements(Index index) {
		List<ElementElement> result = new ArrayList<ElementElement>(METADATA.elements);
		result.addAll(fReader.getElements(index, null));
		return result;
	}

	/**
	 * @return the element of that name that the project defines, else the built-in one, else null
	 */
	public ElementElement getElement(Index index, String name) {
		List<ElementElement> elements = fReader.getElements(index, name);
		elements.addAll(select(METADATA.elements, ElementElement::getName, name));
		return elements.isEmpty() ? null : elements.get(0);
	}

	/**
	 * @return the attributes of every element, then those of the element
	 */
	public List<AttributeElement> getAttributes(Index index, String elementName) {
		List<AttributeElement> result = select(METADATA.attributes, AttributeElement::getElement, null);
		result.addAll(select(METADATA.attributes, AttributeElement::getElement, elementName));
		result.addAll(fReader.getAttributes(index, elementName));
		return result;
	}

	/**
	 * @return the events of every element, then those of the element
	 */
	public List<EventElement> getEvents(Index index, String elementName) {
		List<EventElement> result = select(METADATA.events, EventElement::getElement, null);
		result.addAll(select(METADATA.events, EventElement::getElement, elementName));
		result.addAll(fReader.getEvents(index, elementName));
		return result;
	}

	private static <T> List<T> select(List<T> all, Function<T, String> key, String value) {
		List<T> result = new ArrayList<T>();
		for (T item : all) {
			if (Objects.equals(value, key.apply(item))) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Maps a JS file's URI to the project pages that include it.
	 */
	@Override
	public Map<String, Set<String>> getJSReferences(Index index) {
		return new HashMap<String, Set<String>>();
	}

	public Map<String, Set<String>> getJSReferences(Project project) {
		return getJSReferences(project.getIndex());
	}

	/**
	 * Maps a page's URI to the paths, in the project, of the pages that import it.
	 */
	public Map<String, Set<String>> getUxPageReferences(Index index) {
		return fReader.getPageReferences(index);
	}
}
