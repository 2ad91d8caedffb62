/*
 * An RPC event carrying the file and project paths of an opened file.
 */
package com.prirovio.language.events;

public class FileOpenEvent extends RPCEvent {
	public String filePath;
	public String projectPath;
}
