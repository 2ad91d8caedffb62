/*
 * Request body whose only field is the project path it concerns.
 */
package com.prirovio.language;

public class RemoteRequest {
	public String projectPath;
}
