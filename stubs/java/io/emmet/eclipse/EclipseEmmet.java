/*
 * Stands in for the editor glue of the Emmet plug-in. Written from its callers.
 */
package io.emmet.eclipse;

public class EclipseEmmet {

	/**
	 * The expansion of the abbreviation before the caret, or null when there is none.
	 */
	public static EmmetResponse expandAbbreviation(EmmetRequest request) {
		return null;
	}
}
