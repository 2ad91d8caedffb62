/*
 * Stands in for the Emmet engine of the editor's Emmet plug-in. Written from its callers.
 */
package io.emmet;

public class Emmet {

	private static final Emmet INSTANCE = new Emmet();

	public static Emmet getSingleton() {
		return INSTANCE;
	}
}
