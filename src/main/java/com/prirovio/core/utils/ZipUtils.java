/*
 * Writes each regular file under srcDir into a new zip archive, found by walking the tree; folders
 * get no entries of their own, so an empty folder is not kept.
 */
package com.prirovio.core.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Zips the contents of a folder, entries named relative to it with "/" separators.
	 */
	public static void zip(String srcDir, String zipFile) throws IOException {
		Path root = Paths.get(srcDir);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
				Stream<Path> files = Files.walk(root)) {
			// The cast lets the filtered stream drive a for-each loop; the walk is closed together
			// with the archive.
			for (Path path : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				out.putNextEntry(new ZipEntry(root.relativize(path).toString().replace(File.separatorChar, '/')));
				Files.copy(path, out);
				out.closeEntry();
			}
		}
	}
}
