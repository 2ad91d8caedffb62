package com.prirovio.pack.core;

import java.util.Collections;

import com.google.gson.Gson;

/**
 * Answers the package/ calls of the IDE with JSON.
 */
public class PackageHandler {

	/**
	 * A call this handler does not serve answers with an "error" message the IDE can show.
	 */
	public String handleRequest(String method, String jsonBody) {
		return new Gson().toJson(Collections.singletonMap("error", "不支持的打包调用: " + method));
	}
}
