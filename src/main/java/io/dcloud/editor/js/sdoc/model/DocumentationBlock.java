package io.dcloud.editor.js.sdoc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of a doc comment: its description and its tags.
 */
public class DocumentationBlock {

	private final String fText;
	private final List<Tag> fTags;

	public DocumentationBlock(String text, List<Tag> tags) {
		fText = text;
		fTags = tags;
	}

	/**
	 * @return the description before the first tag
	 */
	public String getText() {
		return fText;
	}

	public List<Tag> getTags() {
		return fTags;
	}

	public List<Tag> getTags(TagType type) {
		List<Tag> result = new ArrayList<Tag>();
		for (Tag tag : fTags) {
			if (tag.getType() == type) {
				result.add(tag);
			}
		}
		return result;
	}

	public boolean hasTag(TagType type) {
		return !getTags(type).isEmpty();
	}
}
