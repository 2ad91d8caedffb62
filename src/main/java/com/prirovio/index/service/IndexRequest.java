package com.prirovio.index.service;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A request to index one document of a project.
 */
public class IndexRequest {

	private static final Pattern SCRIPT = Pattern.compile("(<script\\b[^>]*>)(.*?)</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

	private final Project fProject;
	private final TextDocument fDocument;
	private final URI fProjectURI;
	private final URI fIndexURI;
	private final boolean fNeedSleep;

	public IndexRequest(Project project, TextDocument document, URI projectURI, URI indexURI, boolean needSleep) {
		fProject = project;
		fDocument = document;
		fProjectURI = projectURI;
		fIndexURI = indexURI;
		fNeedSleep = needSleep;
	}

	public Project getProject() {
		return fProject;
	}

	public TextDocument getDocument() {
		return fDocument;
	}

	public URI getProjectURI() {
		return fProjectURI;
	}

	/**
	 * @return the absolute URI of the document
	 */
	public URI getIndexURI() {
		return fIndexURI;
	}

	/**
	 * @return true in a build of the whole project, which pauses now and then
	 */
	public boolean isNeedSleep() {
		return fNeedSleep;
	}

	/**
	 * @return false: the project index is this server's own, so its saved copy is read
	 */
	public boolean isHBuilder() {
		return false;
	}

	/**
	 * @return the JavaScript of the document: the whole text of a script file; for a page or
	 *         component the contents of its script blocks, everything else blanked so that offsets
	 *         stay those of the document
	 */
	public String readContents() {
		String text = fDocument.get();
		String path = fIndexURI.getPath();
		if (path == null || path.endsWith(".js")) {
			return text;
		}
		StringBuilder result = new StringBuilder(text.replaceAll("[^\\r\\n]", " "));
		Matcher script = SCRIPT.matcher(text);
		while (script.find()) {
			result.replace(script.start(2), script.end(2), script.group(2));
		}
		return result.toString();
	}
}
