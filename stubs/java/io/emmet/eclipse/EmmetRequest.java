/*
 * Stands in for the request of the Emmet plug-in. Written from its callers.
 */
package io.emmet.eclipse;

public class EmmetRequest {
}
