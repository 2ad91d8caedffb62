/*
 * Stands in for the response of the Emmet plug-in: the expansion and the range of the document it
 * replaces.
 */
package io.emmet.eclipse;

public class EmmetResponse {
	public String replaceString;
	public int replaceOffset;
	public int replaceLength;
}
