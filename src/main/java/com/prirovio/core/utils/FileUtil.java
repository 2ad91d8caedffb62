package com.prirovio.core.utils;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.apache.commons.io.FileUtils;

public class FileUtil {

	/**
	 * Turns a file URI into a local path; anything else is returned unchanged.
	 */
	public static String ajust(String path) {
		if (path != null && path.startsWith("file:")) {
			try {
				return new File(URI.create(path)).getAbsolutePath();
			} catch (IllegalArgumentException e) {
				return path;
			}
		}
		return path;
	}

	/**
	 * Copies the file, creating the target's folders; a failure is printed.
	 */
	public static void copyFile(File source, File target) {
		try {
			FileUtils.copyFile(source, target);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteRecursively(File file) {
		FileUtils.deleteQuietly(file);
	}
}
