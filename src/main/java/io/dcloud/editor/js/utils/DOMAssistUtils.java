package io.dcloud.editor.js.utils;

import io.dcloud.editor.js.htmlext.IHTMLDomAssist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The DOM assists; the built-in one names the type of a tag t HTMLTElement, as HTMLDivElement for
 * div.
 */
public class DOMAssistUtils {

	private static final List<IHTMLDomAssist> fAssists = Collections.singletonList(tags -> {
		List<String> types = new ArrayList<String>();
		for (String tag : tags) {
			String type = tag.isEmpty() ? "HTMLElement" : "HTML" + Character.toUpperCase(tag.charAt(0)) + tag.substring(1) + "Element";
			if (!types.contains(type)) {
				types.add(type);
			}
		}
		return types;
	});

	public static List<IHTMLDomAssist> getDOMAssists() {
		return fAssists;
	}
}
