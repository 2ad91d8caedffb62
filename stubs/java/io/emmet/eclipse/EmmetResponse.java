/*
 * Stands in for the response of the Emmet plug-in. Written from its callers.
 */
package io.emmet.eclipse;

public class EmmetResponse {
}
