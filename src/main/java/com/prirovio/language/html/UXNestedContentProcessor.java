package com.prirovio.language.html;

/**
 * Quick app templates: loops are written with the "for" attribute.
 */
public class UXNestedContentProcessor extends AbstractNestedContentProcessor {

	@Override
	protected String getForDirectiveName() {
		return "for";
	}
}
