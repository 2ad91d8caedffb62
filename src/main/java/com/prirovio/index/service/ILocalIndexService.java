package com.prirovio.index.service;

import java.net.URI;

/**
 * Keeps the JavaScript index of projects from one run of the server to the next.
 */
public interface ILocalIndexService {

	/**
	 * @return the saved index of the project, serialized as a map of file URI to the file's types
	 *         by name; null when none is saved
	 */
	byte[] loadJavaScriptIndex(URI projectURI) throws Exception;

	/**
	 * Takes the types of one indexed file, serialized as a list.
	 */
	void submitJavaScript(IndexRequest request, byte[] types) throws Exception;
}
