/*
 * Stands in for the request of the Emmet plug-in: the document, the caret offset in it and the
 * document's scope.
 */
package io.emmet.eclipse;

public class EmmetRequest {
	public String contents;
	public int offset;
	public String scope;
}
