package com.prirovio.core.utils;

import java.nio.file.Path;
import java.nio.file.Paths;

public class URIUtils {

	/**
	 * The relative link from a page to a file, both given relative to the same root.
	 */
	public static String relativeURI(String fromPage, String toFile) {
		Path from = Paths.get(fromPage).getParent();
		Path to = Paths.get(toFile);
		Path relative = from == null ? to : from.relativize(to);
		return relative.toString().replace('\\', '/');
	}

	/**
	 * The path below the root, without a leading separator; "" when it lies outside.
	 */
	public static String relativeLocation(String absPath, String absRoot) {
		Path path = Paths.get(absPath).normalize();
		Path root = Paths.get(absRoot).normalize();
		if (!path.startsWith(root)) {
			return "";
		}
		return root.relativize(path).toString();
	}
}
