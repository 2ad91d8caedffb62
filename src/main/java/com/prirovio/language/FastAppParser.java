/*
 * Walks the project's files, skipping any entry named node_modules, build or dist, and parses .js
 * files as JavaScript and .ux files with the HTML parser to gather their literal fetch calls.
 * Results are keyed by project-relative path in a TreeMap, so they come back sorted, and files
 * without any such call are left out.
 */
package com.prirovio.language;

import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.util.ParseUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Collects the fetch addresses of a quick-app project: the url, and the method, of each
 * fetch.fetch({...}) its scripts and .ux pages call, by project-relative file.
 */
public class FastAppParser {

	public static class FetchUrl {
		public String url;
		public String method;
	}

	public static Map<String, List<FetchUrl>> getFetchurls(String projectPath) {
		Project project = new Project(projectPath);
		Map<String, List<FetchUrl>> result = new TreeMap<String, List<FetchUrl>>();
		project.accept(file -> {
			String name = file.getName();
			if (name.endsWith(".js") || name.endsWith(".ux")) {
				List<FetchUrl> urls = getFetchurls(file);
				if (!urls.isEmpty()) {
					result.put(project.getRelativeDocumentPath(file.toURI()).toString(), urls);
				}
			}
			// Always true, so the walk never stops early.
			return true;
		}, Arrays.asList("node_modules", "build", "dist"));
		return result;
	}

	private static List<FetchUrl> getFetchurls(File file) {
		List<FetchUrl> urls = new ArrayList<FetchUrl>();
		String source;
		try {
			source = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// An unreadable file counts as having no calls instead of ending the walk.
			return urls;
		}
		ParseUtil.treeApply(ParserPoolFactory.parse(file.getName().endsWith(".ux") ? ParserPoolFactory.HTML : ParserPoolFactory.JS, source)
				.getRootNode(), node -> {
					// Only a callee written exactly as fetch.fetch with an object literal first,
					// as in fetch.fetch({url: '/a'}), qualifies.
					if (node instanceof JSInvokeNode && "fetch.fetch".equals(((JSInvokeNode) node).getExpression().toString())
							&& ((JSInvokeNode) node).getArguments().getFirstChild() instanceof JSObjectNode) {
						Map<String, JSNode> options = ((JSObjectNode) ((JSInvokeNode) node).getArguments().getFirstChild()).getProperties();
						// Only a string-literal url is kept; any other url value skips the call.
						if (options.get("url") instanceof JSStringNode) {
							FetchUrl url = new FetchUrl();
							url.url = ((JSStringNode) options.get("url")).getString();
							// A missing or non-literal method is recorded as GET.
							url.method = options.get("method") instanceof JSStringNode ? ((JSStringNode) options.get("method")).getString() : "GET";
							urls.add(url);
						}
					}
					return true;
				}, false);
		return urls;
	}
}
