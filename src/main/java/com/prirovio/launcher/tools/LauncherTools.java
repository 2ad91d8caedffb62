/*
 * Resolves the absolute paths of tools bundled under the launcher plugin directory and publishes
 * them through public static fields: adb binaries, base packages, the iOS WebKit debug proxy with
 * its scripts, and a native library. It also reads the base package versions. initTools must run
 * first, because it sets LAUNCHER_DIR and every path builder resolves against that field. The adb
 * methods pick the active ADB_PATH from an explicit argument, a user-chosen custom path, an adb
 * already listening on Windows, or the bundled default. The remote-debug methods start, install
 * and kill the proxy as child processes, and keep the live one in REMOTE_DEBUG_PROCESS.
 */
package com.prirovio.launcher.tools;

import com.prirovio.core.utils.InputStreamRunnable;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.core.utils.RegularUtils;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Workbench;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class LauncherTools {

	/**
	 * User-chosen adb executable; null or empty means none. When set, it takes precedence over the
	 * bundled binaries when ADB_PATH is chosen.
	 */
	public static String CUSTOM_ADB_PATH = null;
	/**
	 * The adb executable callers should run. setAdbPath sets it, and setADB and setCustomADBPath
	 * refresh it.
	 */
	public static String ADB_PATH = null;
	/**
	 * Bundled adb in the tools/adbs/1.0.31 subfolder; ADB_PATH_32 is the one directly in
	 * tools/adbs and serves as the default.
	 */
	public static String ADB_PATH_31 = null;
	public static String ADB_PATH_32 = null;
	public static String ANDROID_BASE = null;
	public static String QUICKAPP_BASE = null;
	public static String IPHONE_BASE = null;
	public static String IOS_REMOTE_DEBUG_PATH = null;
	public static String INSTALL_IOS_REMOTE_DEBUG_PATH = null;
	public static String START_IOS_REMOTE_DEBUG_PATH = null;
	public static String CHECK_IOS_REMOTE_DEBUG_PATH = null;
	public static String ANDROID_MANIFEST_TRANCE_TOOL = null;

	/**
	 * These default to empty, but after version.txt is read they hold Properties.getProperty
	 * results, which are null for any missing key.
	 */
	public static String IPHONE_BASE_VERSION = "";
	/**
	 * Inner versions come from the control file inside each base package, and stay null if that
	 * package cannot be opened.
	 */
	public static String IPHONE_BASE_INNER_VERSION;
	public static String ANDROID_BASE_VERSION = "";
	public static String ANDROID_BASE_INNER_VERSION;

	public static String QUICKAPP_BASE_VERSION = "";
	public static String BASE_DISPLAY_VERSION = "";
	public static String IOS_SIMULATOR_BASE = "";
	public static String IOS_SIMULATOR_BASE_VERSION = "";

	public static String LIBRARY_PATH = "";
	/**
	 * Handle of the running debug proxy, kept so killRemoteDebug can destroy it before searching
	 * for strays.
	 */
	public static Process REMOTE_DEBUG_PROCESS = null;

	public static String NODE_PATH;

	public static File LAUNCHER_DIR = null;
	public static File LAUNCHER_BASE_DIR = null;

	/**
	 * Each init step builds paths from LAUNCHER_DIR, so that field is set here first. With a blank
	 * installDir it stays null, and File(null, child) then yields paths relative to the working
	 * directory; initPackagePath returns without setting anything. Any failure is printed and
	 * swallowed so startup continues.
	 */
	public static void initTools() {
		try {
			if (StringUtil.isNotBlank(LanguageServer.installDir)) {
				LAUNCHER_DIR = new File(LanguageServer.installDir, "plugins/launcher");
				LAUNCHER_BASE_DIR = LAUNCHER_DIR;
			}
			initAdbPath();
			initPackagePath();
			initLibrary();
			initIOSRemoteDebugPath();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void initLibrary() throws IOException {
		try {
			// macOS loads the binary inside the framework bundle; other platforms load a DLL whose
			// variant depends on whether the runtime is in development mode.
			if (PlatformUtil.isMac()) {
				LIBRARY_PATH = getResourcePath("library/USBListener.framework/Versions/A/USBListener");
			} else {
				if (Platform.inDevelopmentMode()) {
					// 开发
					LIBRARY_PATH = getResourcePath("library/CommonTool_uncheck.dll");
				} else {
					// 发布
					LIBRARY_PATH = getResourcePath("library/CommonTool.dll");
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void setNodePath(String nodePath) {
		// Blank paths and paths that do not exist are ignored and leave NODE_PATH unchanged;
		// otherwise the absolute form is stored.
		if (StringUtil.isNotBlank(nodePath)) {
			File nodeFile = new File(nodePath);
			if (nodeFile.exists()) {
				nodePath = nodeFile.getAbsolutePath();
			} else {
				return;
			}
			if (StringUtil.isBlank(NODE_PATH) || !nodePath.equals(NODE_PATH)) {
				NODE_PATH = nodePath;
			}
		}
	}

	/**
	 * Resolves a relative name against LAUNCHER_DIR, e.g. "library/CommonTool.dll" becomes the
	 * absolute path of that file under the launcher directory.
	 */
	private static String getResourcePath(String resource) throws URISyntaxException {
		return new File(LAUNCHER_DIR, resource).getAbsolutePath();
	}

	public static void initPackagePath() {
		try {
			// Returns early when the launcher base directory is missing, leaving all package paths
			// and versions unset.
			if (LAUNCHER_BASE_DIR == null || !LAUNCHER_BASE_DIR.exists()) {
				return;
			}

			ANDROID_BASE = new File(LAUNCHER_DIR, "base/android_base.apk").getAbsolutePath();
			QUICKAPP_BASE = new File(LAUNCHER_DIR, "base/fastapp_base.apk").getAbsolutePath();
			IPHONE_BASE = new File(LAUNCHER_DIR,"base/iPhone_base.ipa").getAbsolutePath();
			IOS_SIMULATOR_BASE = new File(LAUNCHER_DIR,"base/Pandora_simulator.app").getAbsolutePath();
			ANDROID_MANIFEST_TRANCE_TOOL = new File(LAUNCHER_DIR,"base/AXMLPrinter.jar").getAbsolutePath();

			// version.txt is read as a Java properties file; the simulator version reuses the
			// iphone_version key.
			File file = new File(LAUNCHER_DIR,"base/version.txt");
			InputStream in = null;
			try {
				if (file.exists()) {
					in = new FileInputStream(file);
					Properties properties = new Properties();
					if (in != null) {
						properties.load(in);
						ANDROID_BASE_VERSION = properties.getProperty("android_version");
						QUICKAPP_BASE_VERSION = properties.getProperty("fastapp_version");
						IPHONE_BASE_VERSION = properties.getProperty("iphone_version");
						IOS_SIMULATOR_BASE_VERSION = properties.getProperty("iphone_version");
						BASE_DISPLAY_VERSION = properties.getProperty("hbuilderx_version");
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}

			// Opening the apk throws if it is absent or not a zip. The outer catch then leaves
			// both inner versions unset, and the ipa is never examined.
			ZipFile android_baseZipFile = new ZipFile(ANDROID_BASE);
			ANDROID_BASE_INNER_VERSION = getBaseInnerVersion(android_baseZipFile, "assets/data/dcloud_control.xml");
			android_baseZipFile.close();

			ZipFile iPhone_baseZipFile = new ZipFile(IPHONE_BASE);
			// The ipa's control file sits inside an app bundle whose name varies, so the first
			// entry under Payload/ ending in .app/control.xml is used.
			IPHONE_BASE_INNER_VERSION = getBaseInnerVersionByZipEntry(iPhone_baseZipFile, getZipEntry(iPhone_baseZipFile, "Payload/", ".app/control.xml"));
			iPhone_baseZipFile.close();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从jar或者zip包中读取内置的版本号
	 * 
	 * @param zipFile 要读取的压缩文件
	 * @param controlFilePath control文件的路径
	 * @return 版本信息
	 */
	public static String getBaseInnerVersion(ZipFile zipFile, String controlFilePath) throws IOException {
		// Looks up the entry by its exact name; getEntry returns null for a missing path, which
		// the next method maps to "". Any read error is printed and also yields "".
		try {

			ZipEntry controlEntry = zipFile.getEntry(controlFilePath); // assets/data/dcloud_control.xml

			return getBaseInnerVersionByZipEntry(zipFile, controlEntry);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return "";

	}

	public static String getBaseInnerVersionByZipEntry(ZipFile zipFile, ZipEntry controlEntry) throws IOException {
		// A missing entry yields an empty version rather than an error.
		if (controlEntry == null) {
			return "";
		}

		InputStream input = zipFile.getInputStream(controlEntry);
		// Captures the text between quotes after "version" and allows spaces around the equals
		// sign. The bracket class accepts a double quote, a single quote or a vertical bar as the
		// delimiter.
		String reg = "version[\\s]*=[\\s]*[\"|']([^\"]*)[\"|']";

		BufferedReader reader = new BufferedReader(new InputStreamReader(input));
		String line = null;
		while ((line = reader.readLine()) != null) {
			if (StringUtil.isBlank(line)) {
				continue;
			}
			// Only lines holding the tag named in this check are matched. The first non-blank
			// captured value is returned, so any later tag is ignored.
			if (line.contains("<hbuilder")) {
				String[] values = RegularUtils.matchs(reg, line);
				if (values == null || values.length < 0) {
					continue;
				}
				String innerVersion = values[0].trim();
				if (!StringUtil.isBlank(innerVersion)) {
					return innerVersion;
				}
			}
		}

		return "";

	}

	// 初始化iOS远程调试工具的路径
	public static void initIOSRemoteDebugPath() {
		// Reset first, so a failure below leaves an empty path rather than a stale one. Windows
		// gets only the proxy executable. The script paths and chmod calls are applied only on
		// macOS.
		IOS_REMOTE_DEBUG_PATH = "";
		try {
			String iOSRemoteDebugExeSrcPath = "";
			String installiOSRemoteDebugExeSrcPath = "";
			String startiOSRemoteDebugExeSrcPath = "";
			String checkiOSRemoteDebugExeSrcPath = "";
			if (PlatformUtil.isWindows()) {
				iOSRemoteDebugExeSrcPath = "tools/debug/ios-webkit-debug-proxy.exe";
			} else {
				iOSRemoteDebugExeSrcPath = "tools/debug/ios_webkit_debug_proxy";
				installiOSRemoteDebugExeSrcPath = "tools/debug/install.sh";
				startiOSRemoteDebugExeSrcPath = "tools/debug/start.sh";
				checkiOSRemoteDebugExeSrcPath = "tools/debug/check.sh";
			}
			IOS_REMOTE_DEBUG_PATH = new File(LAUNCHER_DIR,iOSRemoteDebugExeSrcPath).getAbsolutePath();
			if (PlatformUtil.isMac()) {
				INSTALL_IOS_REMOTE_DEBUG_PATH = new File(LAUNCHER_DIR,installiOSRemoteDebugExeSrcPath).getAbsolutePath();
				START_IOS_REMOTE_DEBUG_PATH = new File(LAUNCHER_DIR,startiOSRemoteDebugExeSrcPath).getAbsolutePath();
				CHECK_IOS_REMOTE_DEBUG_PATH = new File(LAUNCHER_DIR,checkiOSRemoteDebugExeSrcPath).getAbsolutePath();

				// ProcessBuilder runs the proxy and the scripts directly, so each needs the
				// executable bit. exec does not wait for chmod to finish.
				String[] cmds = { "chmod", "+x", IOS_REMOTE_DEBUG_PATH };
				Runtime.getRuntime().exec(cmds);

				cmds = new String[] { "chmod", "+x", INSTALL_IOS_REMOTE_DEBUG_PATH };
				Runtime.getRuntime().exec(cmds);

				cmds = new String[] { "chmod", "+x", START_IOS_REMOTE_DEBUG_PATH };
				Runtime.getRuntime().exec(cmds);

				cmds = new String[] { "chmod", "+x", CHECK_IOS_REMOTE_DEBUG_PATH };
				Runtime.getRuntime().exec(cmds);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static void initAdbPath() throws IOException {
		try {
			// On Windows the binaries carry an .exe suffix.
			File adbExeTargetFile = new File(LAUNCHER_DIR,"tools/adbs/adb" + (PlatformUtil.isWindows() ? ".exe" : ""));
			File adbExeTargetFile_31 = new File(LAUNCHER_DIR,"tools/adbs/1.0.31/adb" + (PlatformUtil.isWindows() ? ".exe" : ""));
			ADB_PATH_32 = adbExeTargetFile.getAbsolutePath();
			ADB_PATH_31 = adbExeTargetFile_31.getAbsolutePath();

			// getCustomADBPath returns the field itself, so this keeps whatever setCustomADBPath
			// stored before init, or null.
			CUSTOM_ADB_PATH = getCustomADBPath();
			if(StringUtil.isNotBlank(CUSTOM_ADB_PATH)) {
				// 自定义adb路径
				ADB_PATH = CUSTOM_ADB_PATH;
				// isInit is true here, so on Windows the running-adb lookup runs on a background
				// thread and does not block startup.
				setADB(CUSTOM_ADB_PATH, true);
			} else {
				ADB_PATH = ADB_PATH_32; // 默认
				setADB(ADB_PATH_32, true);
			}
			if (PlatformUtil.isMac()) {
				// Both bundled adb binaries are made executable, even when a custom adb is active.
				String[] cmds = { "chmod", "+x", ADB_PATH_32 };
				String[] cmds_31 = { "chmod", "+x", ADB_PATH_31 };
				Runtime.getRuntime().exec(cmds);
				Runtime.getRuntime().exec(cmds_31);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public static boolean startRemoteDebugProcess() {

		// While an install is under way, this reports success so callers do not launch a second
		// proxy.
		if(isInstalling) {
			return true;
		}
		File file = new File(IOS_REMOTE_DEBUG_PATH);
		boolean started = false;
		// On Windows a missing executable means no start. On macOS the start script runs without
		// an existence check.
		if (PlatformUtil.isWindows() && !file.exists()) {
			return started;
		}

		BufferedReader reader = null;
		InputStream is = null;
		try {
			ProcessBuilder pb = new ProcessBuilder();
			String[] commands = null;
			if (PlatformUtil.isWindows()) {
				// The Windows proxy is launched through cmd, with forward slashes in its path and
				// a -f argument naming the frontend page.
				commands = new String[] { "cmd", "/c", file.getAbsolutePath().replace("\\", "/"), "-f",
						"chrome-devtools://devtools/bundled/inspector.html" };
			} else {
				commands = new String[] { START_IOS_REMOTE_DEBUG_PATH, };
			}
			pb.command(commands);
			pb.redirectErrorStream(true);
			setEnvironment(pb);
			final Process process = pb.start();
			// Closing stdin tells the child that no input will come.
			process.getOutputStream().flush();
			process.getOutputStream().close();
			Thread t = new Thread(new InputStreamRunnable(process.getErrorStream(), "iOS_remote_debug Error"));
			t.start();
			if (PlatformUtil.isMac()) {
				is = process.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				Job job = new Job("time out job") {

					@Override
					protected IStatus run(IProgressMonitor monitor) {
						process.destroy();
						return Status.OK_STATUS;
					}
				};
				job.setSystem(true);
				// The job destroys the process 5000 ms after scheduling unless a marker line is
				// found first. That ends the stream, so this loop returns even if no marker line
				// ever appears.
				job.schedule(5 * 1000);
				// On macOS, success is declared only when the output shows one of two listening
				// messages, and only then is the process stored. A process that times out is
				// destroyed and reported as not started.
				while ((line = reader.readLine()) != null) {
					if (StringUtil.isNotBlank(line)) {
						if (line.contains("Listing devices on") || line.contains("bind \"devices list\" on port")) {
							job.cancel();
							started = true;
							REMOTE_DEBUG_PROCESS = process;
							break;
						}
					}
				}
			}
			else {
				// On Windows the proxy counts as started as soon as it launches; its output is
				// drained so a full pipe does not block it.
				new Thread(new InputStreamRunnable(process.getInputStream(), "iOS_remote_debug")).start();
				REMOTE_DEBUG_PROCESS = process;
				started = true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// Closing the reader releases this side of the proxy's output on macOS; the process
			// itself keeps running.
			try {
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return started;
	}

	/**
	 * Set while the install script runs and read by both start methods to avoid overlapping
	 * launches. The install loop or its timeout job clears it.
	 */
	private static boolean isInstalling = false;
	/**
	 * Synchronized so only one start or install sequence runs at a time. On macOS a failed start
	 * runs the check script. If the installed proxy is too old, the install script runs, and the
	 * start is retried either way. Other platforms make only one attempt.
	 */
	public static synchronized void startRemoteDebug() {
		boolean started = startRemoteDebugProcess();
		if (PlatformUtil.isMac()) {
			if (!started) {
				if(isInstalling){
					return;
				}
				InputStream input = null;
				BufferedReader reader = null;
				try {
					ProcessBuilder pidPB = new ProcessBuilder();
					Process pidProcess = null;
					pidPB.command(CHECK_IOS_REMOTE_DEBUG_PATH);
					setEnvironment(pidPB);
					pidProcess = pidPB.start();
					pidProcess.getOutputStream().flush();
					pidProcess.getOutputStream().close();
					Thread t = new Thread(new InputStreamRunnable(pidProcess.getErrorStream(), "check_iOS_remote_debug Error"));
					t.start();
					input = pidProcess.getInputStream();
					reader = new BufferedReader(new InputStreamReader(input));
					String line = null;
					boolean installed = false;
					// Parses the first output line naming the proxy, e.g. "ios-webkit-debug-proxy
					// 1.8.5": the name is removed and "1.8.5" is split on dots. Components are
					// checked in order: major above 1, minor above 8, or patch above 1 marks it
					// installed. So 1.8.5 and 2.0 pass, and 1.8.1 does not. A non-numeric part
					// throws NumberFormatException; the outer catch prints it and skips both
					// install and retry.
					while ((line = reader.readLine()) != null) {
						if (StringUtil.isNotBlank(line)) {
							if (line.contains("ios-webkit-debug-proxy")) {
								line = line.replace("ios-webkit-debug-proxy", "");
								line = line.trim();
								String[] versions = line.split("\\.");
								for (int i = 0; i < versions.length; i++) {
									String v = versions[i];
									int version = Integer.valueOf(v);
									if (i == 0) {
										if (version > 1) {
											installed = true;
											break;
										}
									} else if (i == 1) {
										if (version > 8) {
											installed = true;
											break;
										}
									} else if (i == 2) {
										if (version > 1) {
											installed = true;
											break;
										}
									}
								}
								// Only the first matching line is examined.
								break;
							}
						}
					}
					close(input, reader);
					if (!installed) {
						isInstalling = true;
						// Reuses the builder, and with it the PATH change, to run the install
						// script.
						pidPB.command(INSTALL_IOS_REMOTE_DEBUG_PATH);
						final Process process = pidPB.start();
						process.getOutputStream().flush();
						process.getOutputStream().close();
						Thread tt = new Thread(new InputStreamRunnable(process.getErrorStream(), "install_iOS_remote_debug Error"));
						tt.start();
						// If the script hangs, this job destroys it after 20 minutes. That ends
						// the output stream below and clears the flag.
						Job job = new Job("time out job") {
							@Override
							protected IStatus run(IProgressMonitor monitor) {
								process.destroy();
								isInstalling = false;
								return Status.OK_STATUS;
							}
						};
						job.setSystem(true);
						job.schedule(20 * 60 * 1000);
						input = process.getInputStream();
						reader = new BufferedReader(new InputStreamReader(input));
						line = null;
						// Waits until the installer's output reports the proxy listing devices, or
						// until the stream ends.
						while ((line = reader.readLine()) != null) {
							if (StringUtil.isNotBlank(line)) {
								if (line.contains("Listing devices on")) {
									started = true;
									break;
								}
							}
						}
						isInstalling = false;
					}
					// Retries the launch whether or not an install was needed.
					startRemoteDebugProcess();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Closes the reader before the raw stream it wraps; null arguments are skipped.
	 */
	public static void close(InputStream input, BufferedReader reader) throws IOException {
		if (reader != null) {
			reader.close();
		}
		if (input != null) {
			input.close();
		}
	}

	/**
	 * Kills first and then starts, so a fresh proxy replaces any running one.
	 */
	public static void restartRemoteDebug() {
		killRemoteDebug();
		startRemoteDebug();
	}

	/**
	 * Destroys the stored process, then searches the system for proxies not held in that field.
	 */
	public static void killRemoteDebug() {
		if (REMOTE_DEBUG_PROCESS != null) {
			REMOTE_DEBUG_PROCESS.destroy();
			REMOTE_DEBUG_PROCESS = null;
		}
		try {
			if (PlatformUtil.isWindows()) {
				String pName = "ios-webkit-debug-proxy.exe";
				// wmic prints each proxy's executable path followed by its handle; the output is
				// read as GBK.
				Process process = Runtime.getRuntime().exec("wmic process where caption='" + pName + "' get executablePath,handle");
				process.getOutputStream().flush();
				process.getOutputStream().close();
				Thread tt = new Thread(new InputStreamRunnable(process.getErrorStream(), "wmic iOS_remote_debug Error"));
				tt.start();
				Scanner in = new Scanner(process.getInputStream(), "GBK");
				String line = null;
				while (in.hasNextLine()) {
					line = in.nextLine();
					if (StringUtil.isBlank(line)) {
						continue;
					}
					line = line.toLowerCase();
					if (line.contains(pName)) {
						File exeFile = new File(LAUNCHER_DIR,"tools/debug/" + pName);
						String exeFilePath = exeFile.getAbsolutePath();
						exeFilePath = exeFilePath.toLowerCase();
						// Only processes run from the bundled proxy path are killed. Removing that
						// lowercased path leaves the handle: a row with the bundled path followed
						// by "4321" becomes "4321" for Taskkill.
						if (line.startsWith(exeFilePath)) {
							line = line.replace(exeFilePath, "");
							line = line.trim();
							Runtime.getRuntime().exec("Taskkill /pid " + line + " /F");
						}
					}
				}
				in.close();
				process.destroy();
			} else if (PlatformUtil.isMac()) {
				List<String> pidCMDS = new ArrayList<>();
				pidCMDS.add("sh");
				pidCMDS.add("-c");
				// Prints the PID column of every ps line that mentions the proxy name, which can
				// include the grep itself; processPID filters them.
				pidCMDS.add("ps aux | grep ios_webkit_debug_proxy | awk '{print $2}'");
				ProcessBuilder pidPB = new ProcessBuilder(pidCMDS);
				Process pidProcess = pidPB.start();
				pidProcess.getOutputStream().flush();
				pidProcess.getOutputStream().close();
				Thread tt = new Thread(new InputStreamRunnable(pidProcess.getErrorStream(), "ps iOS_remote_debug Error"));
				tt.start();
				Scanner pidIn = new Scanner(pidProcess.getInputStream());
				while (pidIn.hasNextLine()) {
					String pid = pidIn.nextLine();
					if (StringUtil.isBlank(pid)) {
						continue;
					}
					processPID(pid);
				}
				pidIn.close();
				pidProcess.destroy();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * On macOS, prepends /usr/local/bin/ to the child's PATH, e.g. "/usr/bin:/bin" becomes
	 * "/usr/local/bin/:/usr/bin:/bin". With no PATH set, the value becomes that directory alone.
	 * Other platforms are left untouched.
	 */
	public static void setEnvironment(ProcessBuilder pb) {
		if (PlatformUtil.isMac()) {
			Map evMap = pb.environment();
			Object o = evMap.get("PATH");
			String pValue = "";
			if (o != null) {
				pValue = o.toString();
				pValue = "/usr/local/bin/:" + pValue;
			} else {
				pValue = "/usr/local/bin/";
			}
			evMap.put("PATH", pValue);
		}
	}

	/**
	 * Finds the process's current working directory with lsof. It force-kills the process when
	 * that directory contains either marker substring, or always in development mode.
	 */
	public static void processPID(String pid) throws Exception {
		List<String> pathCMDS = new ArrayList<>();
		pathCMDS.add("sh");
		pathCMDS.add("-c");
		pathCMDS.add("lsof -p " + pid + " | awk '$4 == \"cwd\" { print $9 }'");
		ProcessBuilder pathPB = new ProcessBuilder(pathCMDS);
		Process pathProcess = pathPB.start();
		pathProcess.getOutputStream().flush();
		pathProcess.getOutputStream().close();
		Thread tt = new Thread(new InputStreamRunnable(pathProcess.getErrorStream(), "lsof Error"));
		tt.start();
		Scanner pathIN = new Scanner(pathProcess.getInputStream());
		while (pathIN.hasNextLine()) {
			String line = pathIN.nextLine();
			if (StringUtil.isBlank(line)) {
				continue;
			}
			if (line.toLowerCase().contains("hbuilder") || line.toLowerCase().contains("rcp") || Platform.inDevelopmentMode()) {
				Runtime.getRuntime().exec("kill -9 " + pid);
			}
		}
		pathIN.close();
		pathProcess.destroy();
	}

	/**
	 * A non-blank path always wins. A blank one keeps the current ADB_PATH when it is set, and
	 * otherwise falls back to the custom path, then the bundled default.
	 */
	public static void setAdbPath(String path) {
		if (StringUtil.isNotBlank(path)) {
			ADB_PATH = path;
		} else {
			// 走默认
			if (StringUtil.isBlank(ADB_PATH)) {
				if(StringUtil.isNotBlank(CUSTOM_ADB_PATH)) {
					ADB_PATH = CUSTOM_ADB_PATH;
				} else {
					ADB_PATH = ADB_PATH_32;
				}
			}
		}
	}

	/**
	 * windows 上 返回当前运行的adb的pid 及其路径 mac直接返回null
	 */
	public static String[] setADB(String path) {
		// Non-init call, so on Windows the lookup runs synchronously and its result is returned.
		return setADB(path, false);
	}

	public static String[] setADB(String path, boolean isInit) {
		try {
			// Throws NullPointerException when LAUNCHER_DIR is unset; the catch prints it and
			// returns null.
			String installDir = LAUNCHER_DIR.getAbsolutePath();
			// With no path given, a replacement is chosen only when ADB_PATH points elsewhere. If
			// it is outside the launcher dir and not the custom path, the custom path is used.
			// With no custom path and ADB_PATH outside the launcher dir, the bundled default is
			// used. Otherwise path stays blank and setAdbPath keeps ADB_PATH.
			if (StringUtil.isBlank(path)) {
				if(StringUtil.isNotBlank(CUSTOM_ADB_PATH)) {
					if (!ADB_PATH.startsWith(installDir) && !ADB_PATH.startsWith(CUSTOM_ADB_PATH)) {
						path = CUSTOM_ADB_PATH;
					}
				} else if (!ADB_PATH.startsWith(installDir)) {
					path = ADB_PATH_32;
				}
			}
			if (PlatformUtil.isMac()) {
				setAdbPath(path);
				return null;
			} else {
				if(isInit){
					final String fPath = path;
					// During init the netstat and wmic lookups run on a background thread, and
					// this method returns null at once.
					new Thread(new Runnable() {
						@Override
						public void run() {
							getRunningAdb(fPath);
						}
					}).start();
				}else{
					return getRunningAdb(path);
				}

			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String[] getRunningAdb(String path) {
		// An adb already listening wins over the requested path, so the running server's binary is
		// reused. Returns {pid, exeName, path}; the last two may be null if wmic found no existing
		// file.
		String pid = getADBPID();
		if (StringUtil.isBlank(pid)) {
			setAdbPath(path);
			return null;
		}
		String[] adbPaths = getAdbByPid(pid); // adb 进程名和其路径
		String adbPath = adbPaths[1];
		String exeName = adbPaths[0];

		if (StringUtil.isNotBlank(exeName) && exeName.contains("adb") && StringUtil.isNotBlank(adbPath)) {
			// 存在运行中的adb，则使用其路径
			setAdbPath(adbPath);
		} else {
			setAdbPath(path);
		}
		return new String[]{pid, exeName, adbPath};
	}

	/*
	 * adb服务的端口：具体是下面这一行5037 adb server version (31) running on localhost:5037
	 */
	public static String getADBPID() {
		// macOS returns an empty PID, which getRunningAdb treats as no running adb. On Windows a
		// null result means no listening line matched.
		if (PlatformUtil.isMac()) {
			return "";
		}
		String pid = null;
		try {
			Process process = Runtime.getRuntime().exec("cmd /c netstat -ano | findstr 5037");
			Thread t = new Thread(new InputStreamRunnable(process.getErrorStream(), "Netstat Error"));
			t.start();
			process.getOutputStream().flush();
			process.getOutputStream().close();
			Scanner in = new Scanner(process.getInputStream(), "GBK");
			String line = null;
			while (in.hasNextLine()) {
				line = in.nextLine();
				if (StringUtil.isBlank(line)) {
					continue;
				}
				line = line.toLowerCase();
				line = line.trim();
				if (line.contains("listening")) {
					String[] splits = line.split(" ");
					pid = splits[splits.length - 1];
					break;
				}
			}
			in.close();
			process.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return pid;
	}


	public static String[] getAdbByPid(String pid) {
		// Index 0 holds the lowercased executable name and index 1 its path; both stay null when
		// no row names an existing file.
		String[] runningAdb = new String[2];
		try {
			Process process = Runtime.getRuntime()
					.exec("wmic process where handle='" + pid + "' get executablePath,caption");
			Thread t = new Thread(new InputStreamRunnable(process.getErrorStream(), "Wmic Error"));
			t.start();
			process.getOutputStream().flush();
			process.getOutputStream().close();
			Scanner in = new Scanner(process.getInputStream(), "GBK");
			String line = null;
			while (in.hasNextLine()) {
				line = in.nextLine();
				if(line != null) {
					line = line.trim();
				}
				if (StringUtil.isBlank(line)) {
					continue;
				}
				line = line.toLowerCase();
				String[] splits = line.split(" ");
				String exeName = splits[0];
				// Skips the header row, whose first column is "caption".
				if("caption".equals(exeName)){
					continue;
				}
				// The path is the last token. Because the line was lowercased, the stored path is
				// lowercase too.
				String path = splits[splits.length - 1];
				File aFile = new File(path);
				if (aFile.exists()) {
					path = aFile.getAbsolutePath();
					runningAdb[0] = exeName;
					runningAdb[1] = path;
				}
			}
			in.close();
			process.destroy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return runningAdb;
	}

	/**
	 * 设置自定义的adb路径。
	 * 路径为空时清除自定义路径，重新设置adb路径。
	 * @param path
	 */
	public static void setCustomADBPath(String path) {
		// A non-blank path must name an existing regular file, or the call is ignored. A blank one
		// clears the custom path and lets setADB choose again.
		path = path.trim();
		if(StringUtil.isNotBlank(path)){
			File file = new File(path);
			if(file.exists() && file.isFile()){
				path = file.getAbsolutePath();
			}else{
				return;
			}
		}
		try {
			if(StringUtil.isNotBlank(path)){

				CUSTOM_ADB_PATH = path;
				setAdbPath(path);
			} else {
				CUSTOM_ADB_PATH = "";
				setADB(null);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public static String getCustomADBPath(){
		return CUSTOM_ADB_PATH;
	}
	/**
	 * Creates the run_tmp folder under the app data directory on first use; the returned string
	 * keeps its trailing slash.
	 */
	public static String getTmpPath(){
		String tmpPath = LanguageServer.appDataDir+"/run_tmp/";
		File tmp = new File(tmpPath);
		if(!tmp.exists()){
			tmp.mkdirs();
		}
		return tmpPath;
	}

	/**
	 * Echoes to standard output as well as to the workbench status line; failures are printed, not
	 * thrown.
	 */
	public static void showStatusLine(String str) {
		try {
			System.out.println(str);
			Workbench.showStatusMessage(str);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static File getFileByEntryName(String fileName, ZipFile zipfile) throws IOException, FileNotFoundException {
		ZipEntry entry = zipfile.getEntry(fileName);
		return getFileByZipEntry(zipfile, entry);
	}

	/**
	 * Extracts one entry into the temp folder, keeping its relative name and overwriting any
	 * existing file. Returns null for a null entry.
	 */
	public static File getFileByZipEntry(ZipFile zipfile, ZipEntry entry) throws IOException, FileNotFoundException {
		if(entry == null) {
			return null;
		}
		String tmpPath = getTmpPath();
		File file = new File(tmpPath, entry.getName());
		String basePath = new File(tmpPath).getCanonicalPath();
		// Rejects entries whose canonical target leaves the temp folder; e.g. "../a.txt" resolves
		// beside run_tmp and fails this prefix test. Appending the separator stops a sibling such
		// as run_tmp2 from passing.
		if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + entry.getName());
		}
		InputStream input = zipfile.getInputStream(entry);
		if (!(file.getParentFile().exists() && file.getParentFile().isDirectory())) {
			file.getParentFile().mkdirs();
		}
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
		int length = -1;
		byte[] buffer = new byte[1024];
		while ((length = input.read(buffer)) != -1) {
			bos.write(buffer, 0, length);
		}
		bos.close();
		input.close();
		return file;
	}

	/**
	 * Returns the first entry, in the zip's enumeration order, whose name has both the given
	 * prefix and suffix, or null if none does.
	 */
	public static ZipEntry getZipEntry(ZipFile zipfile, String startWith, String endWith) {
		Enumeration<? extends ZipEntry> en = zipfile.entries();
		ZipEntry entry = null;
		while (en.hasMoreElements()) {
			entry = en.nextElement();
			if (entry == null) {
				continue;
			}
			String entryName = entry.getName();
			if (StringUtil.isNotBlank(entryName)) {
				if (entryName.startsWith(startWith) && entryName.endsWith(endWith)) {
					return entry;
				}
			}
		}
		return null;
	}

}
