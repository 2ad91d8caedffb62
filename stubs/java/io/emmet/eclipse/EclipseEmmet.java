/*
 * Stands in for the editor glue of the Emmet plug-in: finds the abbreviation before the caret of an
 * HTML document and has the Emmet engine expand it.
 */
package io.emmet.eclipse;

import io.emmet.Emmet;

public class EclipseEmmet {

	/**
	 * The expansion of the abbreviation before the caret, or null when there is none.
	 */
	public static EmmetResponse expandAbbreviation(EmmetRequest request) {
		String text = request.contents;
		int offset = request.offset;
		// Only markup scopes expand, and not inside a tag.
		if (request.scope == null || !request.scope.contains("html")
				|| text.lastIndexOf('<', offset - 1) > text.lastIndexOf('>', offset - 1)) {
			return null;
		}
		// Back over abbreviation characters; inside [attributes] and {text} anything goes.
		int start = offset;
		for (int depth = 0; start > 0; start--) {
			char c = text.charAt(start - 1);
			if (c == ']' || c == '}') {
				depth++;
			} else if (c == '[' || c == '{') {
				if (depth-- == 0) {
					break;
				}
			} else if (depth == 0 && !Character.isLetterOrDigit(c) && "-_:$#.*>+^()".indexOf(c) < 0) {
				break;
			}
		}
		// A leading "p>" closes the tag before the abbreviation, as in <p>, </p> and <br/>.
		int gt = text.indexOf('>', start);
		if (gt >= start && gt < offset && (gt == start || start > 0 && "</".indexOf(text.charAt(start - 1)) >= 0)) {
			start = gt + 1;
		}
		String expansion = Emmet.getSingleton().expand(text.substring(start, offset));
		if (expansion == null) {
			return null;
		}
		EmmetResponse response = new EmmetResponse();
		response.replaceString = expansion;
		response.replaceOffset = start;
		response.replaceLength = offset - start;
		return response;
	}
}
