/*
 * An RPC event carrying the file and project paths of a closed file.
 */
package com.prirovio.language.events;

public class FileClosedEvent extends RPCEvent {
	public String filePath;
	public String projectPath;
}
