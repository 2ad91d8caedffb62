package com.prirovio.nview;

import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * Runs the project processors: .less files are compiled with npm less and .scss/.sass files with
 * npm sass, each to the .css beside it and, in DEVELOPMENT, a .css.map beside that. Names starting
 * with "_" are partials, compiled only where they are imported. .nvue and .nview files have no
 * compiler here and are left as they are. The compilers run with the installation's node from
 * plugins/style-compilers.
 */
public class ProjectProcessors {

	private static final String[] SOURCES = { "less", "scss", "sass" };

	/**
	 * Compiles every source under srcDir into destDir, then removes the sources and partials from
	 * destDir, so that only their output goes on.
	 */
	public static ProcessorResult processorProject(Project project, File srcDir, File destDir, boolean all,
			IProjectProcessor.Profile profile) {
		ProcessorResult result = new ProcessorResult();
		result.srcDir = srcDir;
		result.destDir = destDir;
		Collection<File> sources = FileUtils.listFiles(srcDir, SOURCES, true);
		for (File source : sources) {
			if (isSource(source)) {
				compile(result, relative(srcDir, source), profile);
			}
		}
		for (File source : sources) {
			FileUtils.deleteQuietly(new File(destDir, relative(srcDir, source)));
		}
		return result;
	}

	/**
	 * Compiles one changed source of the project into the run's copy; a deleted source names its
	 * .css as deleteDestFile. Other files give an empty result.
	 */
	public static ProcessorResult processorFileInProject(Project project, File resource,
			IProjectProcessor.Profile profile) {
		ProcessorResult result = new ProcessorResult();
		result.srcDir = new File(project.getLocation());
		result.destDir = new File(LauncherTools.getTmpPath());
		if (isSource(resource)) {
			String path = relative(result.srcDir, resource);
			if (resource.exists()) {
				compile(result, path, profile);
			} else {
				result.deleteDestFile = FilenameUtils.removeExtension(path) + ".css";
			}
		}
		return result;
	}

	/**
	 * A style source that is compiled on its own, i.e. not a partial.
	 */
	public static boolean isSource(File file) {
		return FilenameUtils.isExtension(file.getName(), SOURCES) && !file.getName().startsWith("_");
	}

	/**
	 * Runs the compiler in srcDir on the source at path; its message is kept in errors when it fails.
	 */
	private static void compile(ProcessorResult result, String path, IProjectProcessor.Profile profile) {
		result.compileSrcFiles.add(path);
		String css = FilenameUtils.removeExtension(path) + ".css";
		String map = css + ".map";
		boolean development = profile == IProjectProcessor.Profile.DEVELOPMENT;
		File cssFile = new File(result.destDir, css);
		String node = StringUtil.isNotBlank(LauncherTools.NODE_PATH) ? LauncherTools.NODE_PATH : LanguageServer.getNodePath();
		try {
			cssFile.getParentFile().mkdirs();
			ProcessBuilder builder = new ProcessBuilder(new File(node).getAbsolutePath(),
					new File(LanguageServer.getPluginPath(), "style-compilers/compile.js").getAbsolutePath(), path, cssFile.getAbsolutePath());
			if (development) {
				builder.command().add(new File(result.destDir, map).getAbsolutePath());
			}
			Process process = builder.directory(result.srcDir).redirectErrorStream(true).start();
			String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8).trim();
			if (process.waitFor() != 0) {
				result.errors.add(output);
				return;
			}
		} catch (Exception e) {
			result.errors.add(path + ": " + e.getMessage());
			return;
		}
		result.compileDestFiles.add(css);
		if (development) {
			result.sourceMapFiles.add(map);
		}
	}

	private static String relative(File dir, File file) {
		return dir.toPath().relativize(file.toPath()).toString().replace('\\', '/');
	}
}
