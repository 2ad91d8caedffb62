package com.prirovio.language;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the fetch addresses of a quick-app project.
 */
public class FastAppParser {

	public static class FetchUrl {
	}

	public static Map<String, List<FetchUrl>> getFetchurls(String projectPath) {
		return new HashMap<String, List<FetchUrl>>();
	}
}
