package io.dcloud.editor.js.sdoc.model;

import java.util.List;

/**
 * "@extends {Type}": the parent types.
 */
public class ExtendsTag extends Tag {

	public ExtendsTag(List<Type> types, String text) {
		super(TagType.EXTENDS, types, text);
	}
}
