package com.prirovio.language.html;

import io.dcloud.parsing.lexer.IRange;

/**
 * Vue templates: besides v-for, the values of bound attributes (":x", "v-bind:x", other "v-"
 * directives) and of event handlers ("@x", "v-on:x") are expressions.
 */
public class VueNestedContentProcessor extends AbstractNestedContentProcessor {

	@Override
	public boolean hasAttrubute(String elementName, String attributeName, IRange range) {
		return attributeName.startsWith(":") || attributeName.startsWith("@") || attributeName.startsWith("v-")
				|| super.hasAttrubute(elementName, attributeName, range);
	}
}
