/*
 * Drives Android devices through the adb command-line tool: it finds devices, installs a base app,
 * pushes project files, starts and restarts the app, streams its console log and lists webview
 * debug sockets. Nearly every device step goes through executeADBCommand, which runs adb, filters
 * its output and passes each line to an IConsoleLineReader callback; callbacks report back through
 * captured one-element arrays or fields. connect must run before the device operations, because it
 * sets targetMobile, reserves a local forward port and resolves the sdcard root that getWWWROOTDir
 * and the push methods build paths from. Refresh and restart commands travel as plain text over a
 * local socket that adb forwards to port 13131 on the device. Device discovery runs in Eclipse
 * jobs that a device-change handler starts.
 */
package com.prirovio.launcher.core.android;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.prirovio.core.Platform;
import com.prirovio.core.stats.Stats;
import com.prirovio.core.utils.IOUtil;
import com.prirovio.core.utils.InputStreamRunnable;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.core.utils.RegularUtils;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.LauncherRequest;
import com.prirovio.language.Project;
import com.prirovio.language.Workbench;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.HMobileDeviceLauncher;
import com.prirovio.launcher.core.IJobRunnable;
import com.prirovio.launcher.core.ILauncher;
import com.prirovio.launcher.core.IMobileListener;
import com.prirovio.launcher.core.IPrintlnable;
import com.prirovio.launcher.core.IProgressMonitorAware;
import com.prirovio.launcher.core.LauncherCore;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.idevice.CommonToolLibraryRegistry;
import com.prirovio.launcher.core.idevice.IAndroidDeviceListHandler;
import com.prirovio.launcher.core.idevice.ICommonToolLibrary;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.internal.RemoteDebugObject;
import com.prirovio.launcher.core.listener.IAutoTransfor;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.wink.json4j.JSON;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONArtifact;
import org.apache.wink.json4j.JSONException;
import org.apache.wink.json4j.JSONObject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Per-connection state lives in instance fields (target device, forward port, log thread, progress
 * monitor). The device library, the handler-registered flag and the next forward port are static,
 * so every instance in the process shares them.
 */
public class AndroidLauncher implements ILauncher, IProgressMonitorAware {

	public static final String UPDATE_ALL_COMMAND = "snc:update all";

	public static final String UPDATE_CURRENT_COMMAND = "snc:update current";

	/**
	 * MessageFormat fills in one path or several joined by '|'; for example, files a.js and b.js
	 * give "snc:update a.js|b.js", which sendFlushCommand writes to the forwarded socket.
	 */
	public static final String UPDATE_SINGLE_FILE_PATTERN = "snc:update {0}";

	/**
	 * 获得外置sdcard目录
	 */
	public static final String ROOT_PATH_COMMAND = "sconn:request_root_path";

	private static int CHROME_DEBUG_PORT = 9323;

	private static String CHROME_DEBUG_PORT_PROXY_SERVER = "127.0.0.1";

	/**
	 * Static and raised by one on each connect, so every connection in the process gets its own
	 * local port: the first connect forwards local 13131, the next 13132, and so on, all to device
	 * port 13131.
	 */
	public static int BASE_PORT = 13131;

	/**
	 * Local end of the adb forward that sendFlushCommand connects to; connect assigns it and
	 * forwardToMobile registers it with adb.
	 */
	private int forwardPort = BASE_PORT;

	private static String regEx = "[\u4e00-\u9fa5]";

	/**
	 * Matches a single CJK unified ideograph; the push callbacks use it to reject file paths that
	 * contain such characters.
	 */
	private static Pattern pattern = Pattern.compile(regEx);

	/**
	 * Captures the text between "model:" and "device:" in a device listing line;
	 * processMobileMessage keeps it only as a fallback when build.prop gives no model.
	 */
	private static String modelReg = "model:(.*)device:";

	/**
	 * One builder is shared by the adb calls of this instance outside executeADBCommand. The
	 * command and the redirect setting persist between calls, so each caller sets both before
	 * start().
	 */
	private final ProcessBuilder pb = new ProcessBuilder();

	/**
	 * Receives connect and disconnect events; println also writes to it when it implements
	 * IPrintlnable, and prints nothing otherwise.
	 */
	private IMobileListener launcherListener = null;

	/**
	 * Device that every "-s" adb call in this class targets; connect and getRemoteDebugUrls set
	 * it, and most device methods dereference it without a null check.
	 */
	private Mobile targetMobile = null;

	private IProgressMonitor monitor = null;

	/**
	 * Resolved from the registry by the first constructor that finds it null, then kept for every
	 * later instance.
	 */
	private static ICommonToolLibrary deviceLibrary = null;

	public AndroidLauncher() {
		deviceLibrary = deviceLibrary == null ? CommonToolLibraryRegistry.getDeviceLibrary() : deviceLibrary;
	}

	/**
	 * Runs "adb version" only to see whether adb can be started; the boolean from
	 * executeADBCommand is ignored, so only an OperateException signals failure.
	 */
	@Override
	public boolean checkDriver() throws OperateException {
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) {
				return false;
			}
		}, "version");
		return true;
	}

	/**
	 * Stops all adb activity: it optionally drops the device-change handler, interrupts the log
	 * thread and then kills matching adb processes at the OS level.
	 */
	public void killADBServer(boolean needRemoveHandler) {
		if (needRemoveHandler) {
			removeNotificationHandler();
		}
		stopJobs();
		killADBProcess();
	}

	private void removeNotificationHandler() {

		if (deviceLibrary != null) {
			deviceLibrary.removeNotificationHandler();
		}
	}

	/**
	 * Asks the adb server to exit with "kill-server"; failures are printed and swallowed so the
	 * callers can go on to restart adb.
	 */
	private void stopAdbServer() {
		try {
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) {
					return false;
				}
			}, "kill-server");
		} catch (OperateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Interrupting the log thread makes its line callback drop later lines; the logcat process
	 * itself ends when its stream closes or the device is lost.
	 */
	public void stopJobs() {
		if (logThread != null) {
			logThread.interrupt();
		}
	}

	/**
	 * @param command
	 *            adb -s device_name command
	 */
	private boolean executeADBCommand(final IConsoleLineReader lineReader, String... command)
			throws OperateException {

		// Runs adb with the given arguments and hands each filtered output line to lineReader. It
		// returns the value the reader gave for the last line it saw, or false when adb could not
		// be run. The reader can stop the run early by throwing BreakException; a stop flag on
		// that exception turns it into an OperateException.
		String adbPath = "";
		try {
			adbPath = LauncherTools.ADB_PATH;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		boolean result = false;
		// An unset adb path returns false at once; a path that does not exist on disk skips the
		// whole body and also returns false.
		if (StringUtil.isEmpty(adbPath)) {
			return false;
		}
		File file = new File(adbPath);
		if (file.exists()) {
			List<String> commands = new ArrayList<String>();
			commands.add(file.getAbsolutePath());
			commands.addAll(Arrays.asList(command));
			// A builder of its own, as the log thread runs this while other threads do too.
			ProcessBuilder pb = new ProcessBuilder();
			pb.command(commands.toArray(new String[commands.size()]));
			// stderr is merged into stdout, so adb error text such as "device not found" reaches
			// the same line checks as normal output.
			pb.redirectErrorStream(true);
			BufferedReader reader = null;
			Process process = null;
			InputStream is = null;
			boolean needRestart = false;
			boolean needRestartCommand = false;
			try {
				process = pb.start();
				Thread t = new Thread(new InputStreamRunnable(process.getErrorStream(),
						"ADB Error"));
				t.start();
				// Closing stdin right away keeps adb from waiting for input that will never come.
				process.getOutputStream().flush();
				process.getOutputStream().close();
				is = process.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				// Both debug-socket listing commands pass this exact argument, so matching on it
				// identifies them; they get a short kill timer and no adb path switching.
				boolean isUnixFind = commands.contains("webview_devtools_remote");
				final Process pc = process;
				// Watchdog that destroys the adb process when it fires, so a hung command cannot
				// block the reading loop below forever.
				Job job = new Job("processJob") {
					@Override
					protected IStatus run(IProgressMonitor monitor) {
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						try {
							pc.destroy();
						} catch (Exception e) {
							e.printStackTrace();
						}
						return Status.OK_STATUS;
					}
				};
				// Socket listings are killed after 2 s and other commands after 60 s; logcat gets
				// no timer because it is meant to stream until stopped.
				if (isUnixFind) {
					job.schedule(2000);
				} else {
					if (!commands.contains("logcat")) {
						job.schedule(60000);
					}
				}
				try {

					if (commands.contains("logcat")) {
						// The logcat branch reads until the stream ends. It applies only the
						// device-lost check and passes every non-empty line to the reader
						// unfiltered.
						readLog: while (true) {
							line = reader.readLine();
							if (line == null) {
								break readLog;
							}
							try {
								if (StringUtil.isNotEmpty(line)) {
									// A lost device ends logging, removes the device from
									// LauncherCore and raises an error that names its model, or
									// its serial when the model is blank.
									if (line.contains("device not found")) {
										if (logThread != null) {
											logThread.interrupt();
										}
										isLogcating = false;
										String name = null;
										if (targetMobile != null) {
											name = StringUtil.isNotBlank(targetMobile.getModel()) ? targetMobile
													.getModel() : targetMobile
													.getName();
										}
										LauncherCore.removeMobile(targetMobile.getName(),
												Platform.ANDROID);
										throw new OperateException("Android设备[" + name + "]已失去连接",
												true, true);
									}
									// Each line overwrites result, so the return value reflects
									// only the last line the reader handled.
									result = lineReader.readLine(line);
								}
							} catch (BreakException e) {
								close(reader, process, is);
								if (e.isStop()) {
									throw new OperateException(e.getMessage());
								}
								break readLog;
							}
						}
					} else {
						// Non-logcat output: blank lines are skipped, then the device-lost,
						// server-ACK, "out of date" and banner checks run before the reader sees a
						// line.
						readLog: while ((line = reader.readLine()) != null) {
							try {
								if (StringUtil.isEmpty(line)) {
									continue readLog;
								}
								if (line.contains("device not found")) {
									if (logThread != null) {
										logThread.interrupt();
									}
									isLogcating = false;
									String name = null;
									if (targetMobile != null) {
										name = StringUtil.isNotBlank(targetMobile.getModel()) ? targetMobile
												.getModel() : targetMobile.getName();
									}
									LauncherCore.removeMobile(targetMobile.getName(),
											Platform.ANDROID);
									throw new OperateException("Android设备[" + name + "]已失去连接",
											true, true);
								}
								// When the server does not ACK, the code switches between the two
								// bundled adb binaries. From ADB_PATH_32 it moves to ADB_PATH_31
								// and reruns the command. From ADB_PATH_31 it looks for a running
								// adb process. From any other path it moves to ADB_PATH_32 and
								// reruns.
								if (line.contains("ADB server didn't ACK")) {
									if (LauncherTools.ADB_PATH.equals(LauncherTools.ADB_PATH_32)
											&& !isUnixFind) {
										needRestartCommand = true;
										LauncherTools.setAdbPath(LauncherTools.ADB_PATH_31);
										break readLog;
									} else if (LauncherTools.ADB_PATH.equals(LauncherTools.ADB_PATH_31)
											&& !isUnixFind) {
										// When an adb process is found, the error tells the user
										// to end it. The message differs depending on whether that
										// process's path lies inside the bundled adb directory. If
										// no process is found, reading just stops.
										String pid = LauncherTools.getADBPID();
										if (StringUtil.isNotBlank(pid)) {
											String[] adbPaths = LauncherTools.getAdbByPid(pid);
											String exeName = adbPaths[0];
											String adbp = adbPaths[1];
											String adbFilePath = getAdbFileDir();

											if (adbp.startsWith(adbFilePath)) {
												throw new OperateException(
														"检测到ADB异常，进程ID为：" + pid + "，进程名称为："
																+ exeName + "，请从任务管理器结束该进程，然后重试。",
														true, true);
											} else {
												throw new OperateException(
														"检测到ADB冲突，进程ID为：" + pid + "，进程名称为："
																+ exeName + "，请从任务管理器结束该进程，然后重试。",
														true, true);
											}
										} else {
											break readLog;
										}
									} else if (!isUnixFind) {
										needRestartCommand = true;
										LauncherTools.setAdbPath(LauncherTools.ADB_PATH_32);
										break readLog;
									}
								}
								// "out of date" notices are hidden from every reader except
								// start-server's, where startADBServer uses them to pick another
								// adb binary.
								if ((!commands.contains("start-server") && line.contains("out of date"))) {
									continue;
								}
								// Lines both starting and ending with '*' are adb's own daemon
								// status banners, not command output.
								if (line.startsWith("*") && line.endsWith("*")) {
									continue;
								}
								result = lineReader.readLine(line);
							} catch (BreakException e) {
								close(reader, process, is);
								if (e.isStop()) {
									throw new OperateException(e.getMessage());
								}
								break readLog;
							}
						}
					}
				} finally {
					// Only the socket-listing watchdog is cancelled here, so the 60 s timer of
					// other commands stays scheduled and destroys an already finished process.
					if (isUnixFind) {
						if (job != null) {
							job.cancel();
						}

					}
				}
				close(reader, process, is);
			} catch (Throwable e) {
				// Every failure, including an OperateException raised above, is rethrown as a new
				// OperateException that carries only the message.
				throw new OperateException(e.getMessage());
			} finally {
				close(reader, process, is);
			}
			if (needRestart) {
				stopAdbServer();
				LauncherTools.setAdbPath(LauncherTools.ADB_PATH_32);
				executeADBCommand(new IConsoleLineReader() {

					@Override
					public boolean readLine(String line) {
						return false;
					}

				}, "start-server");
				executeADBCommand(lineReader, command);
			}
			// Reruns the same command with the same reader after the adb path was switched; the
			// rerun's own result is discarded and the first run's result is returned.
			if (needRestartCommand) {
				executeADBCommand(lineReader, command);
			}
		}
		return result;

	}

	/**
	 * Closes each of the three resources that is non-null; an IOException on one is printed and
	 * does not stop the others.
	 */
	public void close(BufferedReader reader, Process process, InputStream is) {
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (process != null) {
			process.destroy();
		}
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the adb server in a background system job. When needChage is set and the server
	 * reports "out of date", it kills the server, switches to ADB_PATH_31 and starts again. All
	 * errors are printed, and the job always returns OK.
	 */
	public void startADBServer(final boolean needChage) {
		Job startADBJob = new Job("Start ADB Server") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					final boolean[] needRestart = { false };
					executeADBCommand(new IConsoleLineReader() {

						@Override
						public boolean readLine(String line) throws OperateException {
							if (needChage && line.contains("out of date")) {
								needRestart[0] = true;
							}
							return false;
						}

					}, "start-server");
					if (needRestart[0]) {
						stopAdbServer();
						LauncherTools.setAdbPath(LauncherTools.ADB_PATH_31);
						executeADBCommand(new IConsoleLineReader() {

							@Override
							public boolean readLine(String line) {
								return false;
							}

						}, "start-server");
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				return Status.OK_STATUS;
			}
		};
		startADBJob.setSystem(true);
		startADBJob.schedule();
	}

	/**
	 * Output reaches the console only when the listener implements IPrintlnable; a non-null
	 * exception picks the two-argument call, which callers use for warning or error styling even
	 * when the message is empty.
	 */
	protected void println(String line, OperateException exception) {
		if (launcherListener instanceof IPrintlnable) {
			IPrintlnable print = (IPrintlnable) launcherListener;
			if (exception == null) {
				print.printlnToConsole(line);
			} else {
				print.printlnToConsole(line, exception);
			}
		}
	}

	/**
	 * Binds this launcher to a device. It takes the next static port, resets log and
	 * install-location flags, warns about a foreign adb and reads "adb devices" to check the
	 * device's state. It then forwards the port, notifies the listener and resolves the sdcard
	 * root. Offline or unauthorized devices raise an OperateException before any forward is made.
	 */
	@Override
	public void connect(final Mobile mobile) throws OperateException {
		targetMobile = mobile;
		forwardPort = BASE_PORT++;
		isLogcating = false;
		setNeedSetInstallLoation(false);
		checkAdb();
		final Map<String, String> seriaNums = new HashMap<String, String>();

		final String offLineStatus = "offline";

		final String unauthorizedStatus = "unauthorized";

		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException, OperateException {
				if (StringUtil.isNotBlank(line)) {
					// A line such as "abc123\tunauthorized" splits on tabs: every field but the
					// last joins into the serial "abc123", and the last, lowercased, becomes the
					// status.
					String[] results = line.split("\t");
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < results.length - 1; i++) {
						if (StringUtil.isNotBlank(results[i])) {
							sb.append(results[i]);
						}
					}
					String seriaNum = sb.toString();
					String status = "";
					int length = results.length;
					if (length > 1) {
						status = results[length - 1];
						status = status.toLowerCase();
					}
					if (StringUtil.isNotEmpty(seriaNum)
							&& seriaNum.equals(targetMobile.getName())) {
						// For a duplicate serial, the stored status is replaced only when it is
						// offline or unauthorized. For example, "offline" followed by "device"
						// leaves "device", and connect goes on.
						if (seriaNums.containsKey(seriaNum)) {
							println(
									"提示：检测到两个相同序列号设备，有可能导致HBuilder安装基座App或同步资源不成功，\n如果发现不成功的情况，请关掉所有手机助手或者更换手机助手，并重新运行真机调试",
									new OperateException(""));

							String storedStatus = seriaNums.get(seriaNum);
							if (StringUtil.isNotBlank(storedStatus)
									&& (storedStatus.equals(offLineStatus) || storedStatus
											.equals(unauthorizedStatus))) {
								seriaNums.put(seriaNum, status);
							}
						} else {
							seriaNums.put(seriaNum, status);
						}

					}
				}
				return false;
			}

		}, "devices");
		// A serial missing from the listing gives a null status and passes both checks.
		String status = seriaNums.get(targetMobile.getName());
		if (offLineStatus.equals(status)) {
			throw new OperateException(
					"真机运行失败，失败原因：手机与HBuilder连接失败，请拔掉手机重新插入或重开USB调试模式，并重新运行真机调试");
		} else if (unauthorizedStatus.equals(status)) {
			throw new OperateException("真机运行失败，失败原因：手机上没有信任本计算机的授权，请在手机上信任该授权");
		}
		forwardToMobile();
		if (launcherListener != null) {
			launcherListener.connected(mobile);
		}
		// EXTERNAL_STORAGE is passed as the parameter, but setSDcardDir echoes both variables
		// itself.
		setSDcardDir(EXTERNAL_STORAGE);
	}

	/**
	 * 提示ADB冲突
	 */
	public void checkAdb() {
		// Asks LauncherTools for the running adb as [pid, process name, path]. It prints a warning
		// when that path lies neither under the bundled adb directory nor under a configured
		// custom adb path. All comparisons are lowercase, and any error is printed and ignored.
		try {
			String[] paths = LauncherTools.setADB(null);
			if (paths == null) {
				return;
			}
			String pid = paths[0];
			if (StringUtil.isBlank(pid)) {
				return;
			}
			String exeName = paths[1];// 进程名称
			String path = paths[2]; // 文件路径
			if (StringUtil.isBlank(path)) {
				return;
			}
			String lowerCasePath = path.toLowerCase();
			String adbFilePath = getAdbFileDir();
			boolean foreignAdb = false;
			// With a custom adb configured, only a path outside both the bundled and the custom
			// location counts as foreign; without one, only the bundled location is accepted.
			if (StringUtil.isNotBlank(LauncherTools.CUSTOM_ADB_PATH)) {
				if (!lowerCasePath.startsWith(adbFilePath)
						&& !lowerCasePath.startsWith(LauncherTools.CUSTOM_ADB_PATH.toLowerCase())) {
					foreignAdb = true;
				}
			} else if (!lowerCasePath.startsWith(adbFilePath)) {
				foreignAdb = true;
			}
			if (foreignAdb) {
				println("注：检测到当前使用的ADB不是HBuilder内置或自定义ADB：\nPID为：" + pid + "，进程名称："
						+ exeName + "\n路径为：" + path
						+ "\n可能存在adb冲突造成真机运行如不刷新或不重启等情况，如果正常则忽略\n如果遇到异常情况，点击检查adb冲突。",
						new OperateException(""));
			}
		} catch (Exception e) {
			// Ignore
			e.printStackTrace();
		}
	}

	/**
	 * Returns the lowercase absolute path of the bundled "tools/adbs" directory, so that callers
	 * can compare it case-insensitively with process paths.
	 */
	public String getAdbFileDir() {
		initAdbDir();
		File adbFile = new File(installPath + "/tools/adbs/");
		String adbFilePath = adbFile.getAbsolutePath();
		adbFilePath = adbFilePath.toLowerCase();
		return adbFilePath;
	}

	/**
	 * Fills installPath lazily, lowercased, from LauncherTools.LAUNCHER_DIR; it is left blank if
	 * that directory is null or reading it fails.
	 */
	private void initAdbDir() {
		if (StringUtil.isBlank(installPath)) {
			try {
				if (LauncherTools.LAUNCHER_DIR != null) {
					installPath = LauncherTools.LAUNCHER_DIR.getAbsolutePath();
					installPath = installPath.toLowerCase();
				}
			} catch (Exception e) {
				// Ignore
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps local forwardPort to port 13131 on the target device; sendFlushCommand calls it again
	 * to rebuild the forward after a socket failure.
	 */
	private void forwardToMobile() throws OperateException {
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException {
				if (StringUtil.isNotEmpty(line)) {
					// Ignore
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "forward", "tcp:" + forwardPort, "tcp:13131");
	}

	/**
	 * Passed unquoted to "adb shell echo", so the device shell expands the variable and prints the
	 * storage path.
	 */
	private static String EXTERNAL_STORAGE = "$EXTERNAL_STORAGE";

	private static String ENV_SECONDARY_STORAGE = "$SECONDARY_STORAGE";

	/**
	 * Set when the device reports a secondary storage path; it then sends installs through a push
	 * plus "pm install" that forces install location 1 and restores the previous setting
	 * afterwards.
	 */
	private boolean needSetInstallLoation = false;

	/**
	 * Lowercased launcher directory, filled by initAdbDir and used to build the bundled adb paths.
	 */
	private String installPath;

	public boolean isNeedSetInstallLoation() {
		return needSetInstallLoation;
	}

	public void setNeedSetInstallLoation(boolean needSetInstallLoation) {
		this.needSetInstallLoation = needSetInstallLoation;
	}

	/**
	 * Resolves the sdcard root from $EXTERNAL_STORAGE, keeping the last output line that starts
	 * with "/". It accepts that root only if Android/data exists under it. If the current app's
	 * www folder exists, its sitemap file must exist too. Afterwards, any absolute path in
	 * $SECONDARY_STORAGE turns on the install-location workaround.
	 */
	private void setSDcardDir(String evn) throws OperateException {
		final String[] sdcard = new String[1];
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws OperateException {
				if (StringUtil.isNotBlank(line) && line.startsWith("/")) {
					sdcard[0] = line;
				}
				return false;
			}

		}, "-s", targetMobile.getName(), "shell", "echo", EXTERNAL_STORAGE);
		if (StringUtil.isNotBlank(sdcard[0])) {
			String dataPath = sdcard[0] + "/Android/data";
			// If the www folder is missing, exits keeps the value of the Android/data check, so
			// only a present www without a sitemap rejects the root.
			boolean dataExits = exitsPathOnMobile(dataPath);
			boolean exits = dataExits;
			if (dataExits && currentApp != null) {
				String wwwPath = sdcard[0] + "/Android/data/" + currentApp.getId() + "/apps/"
						+ currentApp.getAppid() + "/www/";
				boolean wwwExits = exitsPathOnMobile(wwwPath);
				if (wwwExits) {
					String sitemapPath = sdcard[0] + "/Android/data/" + currentApp.getId()
							+ "/sitemap";
					exits = exitsPathOnMobile(sitemapPath);
				}
			}
			if (exits) {
				targetMobile.setSdcardDir(sdcard[0]);
			}
		}

		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws OperateException {

				if (StringUtil.isNotBlank(line) && line.startsWith("/")) {
					setNeedSetInstallLoation(true);
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "echo", ENV_SECONDARY_STORAGE);
	}

	/**
	 * Probes a device path with "cat" and treats it as missing only when the output says "no such
	 * file or directory"; a directory, an empty output or any other error counts as existing.
	 */
	private boolean exitsPathOnMobile(String path) throws OperateException {
		final boolean[] exits = new boolean[1];
		exits[0] = true;
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws OperateException {
				if (StringUtil.isNotBlank(line)
						&& line.toLowerCase().contains("no such file or directory")) {
					exits[0] = false;
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "cat", path);
		return exits[0];
	}

	/**
	 * Reads "pm list packages" and matches lines ending with the app id. For a match, it reports
	 * the app as present only if needUpdate does not uninstall it, so an outdated app that was
	 * uninstalled reads as absent and gets reinstalled. It also uninstalls a fixed legacy package
	 * id whenever that appears.
	 */
	@Override
	public boolean isAppExists(Apps app) throws OperateException {
		boolean appExists = false;
		String adbPath = LauncherTools.ADB_PATH;
		File file = new File(adbPath);
		if (file.exists()) {
			pb.command(file.getAbsolutePath(), "-s", targetMobile.getName(), "shell", "pm", "list",
					"packages");
			pb.redirectErrorStream(true);
			BufferedReader reader = null;
			Process process = null;
			InputStream is = null;
			try {
				process = pb.start();
				is = process.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.endsWith(app.getId())) {
						appExists = !needUpdate(app);
					}
					// The legacy package is removed with a throwaway Apps built from this app's
					// project and paths; only its id matters to the uninstall.
					if (line.endsWith("com.dheaven.HBuilder")) {
						uninstallApplication(new Apps("com.dheaven.HBuilder",
								"io.dcloud.PandoraEntry", "HBuilder", app.getProject(), app
										.getBasePath(), app.getBaseVersion(),app.getInnerVersion()));
					}
				}
				worked(15);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(reader, process, is);
			}
		}
		return appExists;
	}

	/**
	 * Scans "dumpsys package <id>" for versionName lines. The first one that differs from the base
	 * version, or any line when forced install is set, triggers uninstallApplication. The method
	 * returns true only when that uninstall's output ended with "Success".
	 */
	private boolean needUpdate(Apps app) {
		boolean needUpdate = false;
		String adbPath = LauncherTools.ADB_PATH;
		File file = new File(adbPath);
		if (file.exists()) {
			pb.command(file.getAbsolutePath(), "-s", targetMobile.getName(), "shell", "dumpsys",
					"package", app.getId());
			pb.redirectErrorStream(true);
			BufferedReader reader = null;
			Process process = null;
			InputStream is = null;
			try {
				process = pb.start();
				is = process.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				loop: while ((line = reader.readLine()) != null) {
					// For "versionName=1.2.3" the text after the key, "1.2.3", is compared; a
					// match without forced install moves on to later versionName lines.
					if (line.contains("versionName")) {
						String versionCode = line.substring(
								line.indexOf("versionName=") + "versionName=".length(),
								line.length());
						if (app.getBaseVersion().equals(versionCode) && !app.isForceInstall()) {
							continue loop;
						}
						needUpdate = uninstallApplication(app);
						break loop;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close(reader, process, is);
			}
		}
		return needUpdate;
	}

	private void worked(int i) {
		if (monitor != null) {
			monitor.worked(i);
		}

	}

	private Job listenDeviceThread;

	public Job getListenDeviceThread() {
		return listenDeviceThread;
	}

	private long previousTimeStamp = 0;

	/**
	 * Registers the device-change handler once per process, then runs a device scan at once.
	 */
	@Override
	public void listeningDeviceList() {
		System.out.println(Messages.AndroidLauncher_Start_Andriod_Lisener);
		addNotificationHandler();
		listAndroidDevices();
	}

	/**
	 * Starts a background scan of connected devices. A running scan less than 3 s after the last
	 * start wins, and the new request is dropped. For example, a scan started at 10.0 s and still
	 * running at 11.5 s ignores the call, but at 14 s adb is killed and a new scan starts.
	 */
	public void listAndroidDevices() {
		long timeStamp = System.currentTimeMillis();
		if (isRunning()) {
			if (previousTimeStamp != 0 && timeStamp - previousTimeStamp < 3 * 1000) {
				return;
			}
			killADBServer(false);
		}
		previousTimeStamp = timeStamp;
		listenDeviceThread = new Job("正在检测手机，请稍后...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				if (monitor.isCanceled()) {
					return Status.CANCEL_STATUS;
				}
				try {
					// A null list means the scan failed, and nothing changes; an empty list
					// removes every known Android device.
					List<Mobile> mobiles = getMachineList();
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					if (mobiles != null) {
						List<Mobile> mobileList = LauncherCore.getMobileList();
						List<Mobile> removeList = new ArrayList<Mobile>();
						// Android entries that are known but absent from the fresh list are
						// removed and reported as disconnected; containment uses Mobile's
						// equality.
						for (Mobile m : mobileList) {
							if (m.getPlatform() == Platform.ANDROID) {
								if (!mobiles.contains(m)) {
									removeList.add(m);
								}
							}
						}
						for (Mobile m : removeList) {
							LauncherCore.removeMobile(m.getName(), Platform.ANDROID);
							if (launcherListener != null) {
								launcherListener.disConnected(m);
							}
							String message = Messages.AndroidLauncher_Phone
									+ (StringUtil.isNotBlank(m.getModel()) ? m.getModel() : m
											.getName())
									+ Messages.AndroidLauncher_Connected_Existed;
							LauncherTools.showStatusLine(message);
						}
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
						// Devices not yet known are reported to the listener, added to
						// LauncherCore and shown in the status line.
						for (Mobile m : mobiles) {
							if (!mobileList.contains(m)) {
								if (launcherListener != null) {
									launcherListener.connected(m);
								}
								LauncherCore.addMobile(m);
								String message = Messages.AndroidLauncher_Phone
										+ (StringUtil.isNotBlank(m.getModel()) ? m.getModel() : m
												.getName()) + Messages.AndroidLauncher_Connected;
								LauncherTools.showStatusLine(message);
							}
						}
						// jobRunnable is told whether at least one device was found; with no
						// devices it gets isRunnabled instead of hasDevices.
						if (jobRunnable != null) {
							if (mobiles.size() > 0) {
								jobRunnable.hasDevices();
							} else {
								jobRunnable.isRunnabled();
							}
						}
						if (monitor.isCanceled()) {
							return Status.CANCEL_STATUS;
						}
					}
				} catch (Throwable e) {
					Stats.addExceptionInfo(e);
				}
				return Status.OK_STATUS;
			}
		};
		listenDeviceThread.setSystem(true);
		listenDeviceThread.setUser(false);
		listenDeviceThread.schedule();
	}

	/**
	 * Static, so only the first instance that reaches addNotificationHandler registers a handler,
	 * and device changes then rescan through that instance.
	 */
	private static boolean isAdded = false;

	private String appName;

	/**
	 * The handler ignores the changed flag and rescans on every notification; without a device
	 * library nothing is registered and the flag stays false.
	 */
	public void addNotificationHandler() {

		if (isAdded) {
			return;
		}
		if (deviceLibrary != null) {
			System.out.println("添加Android设备监听......");
			deviceLibrary.addNotificationHandler(new IAndroidDeviceListHandler() {

				@Override
				public void invoke(boolean changed) {
					listAndroidDevices();
				}
			});
			isAdded = true;
		}
	}

	/**
	 * Only a job in the RUNNING state counts; a scan that is scheduled but waiting reports false.
	 */
	public boolean isRunning() {
		return listenDeviceThread != null && listenDeviceThread.getState() == Job.RUNNING;
	}

	/**
	 * Installs the base APK with up to three attempts, checking "pm list packages" after each. The
	 * second attempt first prints a hint about confirming on the phone. After the third failure an
	 * OperateException is thrown, with its message picked by DefaultMobileManager.isCustom(). A
	 * missing APK file fails at once.
	 */
	@Override
	public void installApplication(final Apps app) throws OperateException {
		boolean appExists = false;
		if (!StringUtil.isBlank(app.getBasePath()) && new File(app.getBasePath()).exists()) {

			if (checkVersion()) {
				println(
						"注：可能需要点亮手机屏幕并点击【继续安装】按钮才能安装成功。\n可以打开手机上的“安全中心”应用，点击：授权管理-右上角设置图标-USB安装管理，关闭后就不再提醒了",
						new OperateException(""));
			}
			for (int i = 0; i < 3; i++) {
				if (i == 1) {
					println("注：有些手机需要点亮手机屏幕并点击【安装】按钮才能安装成功", null);
				}
				installApp(app);
				appExists = checkAppExists(app);
				if (appExists) {
					break;
				}
				if (i == 2) {
					if (!DefaultMobileManager.isCustom()) {
						throw new OperateException("安装HBuilder基座App失败，请使用手机助手手动安装"
								+ app.getBasePath() + "到手机上，并重新运行真机调试。");
					} else {
						throw new OperateException("安装自定义基座App失败，请使用手机助手手动安装"
								+ app.getBasePath() + "到手机上，并重新运行真机调试。");
					}

				}
			}
			worked(10);
			app.onInstallSuccess(false);
		} else {
			if (!DefaultMobileManager.isCustom()) {
				throw new OperateException("安装HBuilder基座App失败，失败原因：基座App丢失，请重新从官网下载新的HBuilder");
			} else {
				throw new OperateException("安装自定义基座App失败，失败原因：基座App丢失，请重新制作自定义基座App");
			}

		}
	}

	/**
	 * True only for one fixed brand string with a build version of at least 6.5.5. The major
	 * number comes from the first "digits followed by a dot" match, so "V6.5.5" reads as 6, 5, 5
	 * and gives true. "6.5.4" gives false, "7.1" gives true, and "6" alone gives false. Any parse
	 * error is printed and gives false.
	 */
	public boolean checkVersion() {
		try {
			if (StringUtil.isBlank(targetMobile.getBrand())
					|| !"xiaomi".equals(targetMobile.getBrand().toLowerCase())) {
				return false;
			}
			String version = targetMobile.getVersion();
			if (StringUtil.isBlank(version)) {
				return false;
			}
			String[] versions = version.split("\\.");
			if (versions.length <= 0) {
				return false;
			}
			Matcher matcher = Pattern.compile("(\\d+)\\.").matcher(version);
			String str = versions[0];
			if (matcher.find()) {
				str = matcher.group(1);
			}
			int v = Integer.valueOf(str);
			if (v > 6) {
				return true;
			} else if (v == 6) {
				if (versions.length <= 1) {
					return false;
				}
				str = versions[1];
				v = Integer.valueOf(str);
				if (v > 5) {
					return true;
				} else if (v == 5) {
					if (versions.length <= 2) {
						return false;
					}
					str = versions[2];
					v = Integer.valueOf(str);
					if (v < 5) {
						return false;
					} else {
						return true;
					}
				} else {
					return false;
				}

			} else {
				return false;
			}
		} catch (Exception e) {
			// ignore
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same package listing as isAppExists, but a suffix match on the app id is enough and no
	 * version check or uninstall takes place.
	 */
	private boolean checkAppExists(Apps app) throws OperateException {
		boolean appExists = false;
		String adbPath = LauncherTools.ADB_PATH;
		File file = new File(adbPath);
		if (file.exists()) {
			pb.command(file.getAbsolutePath(), "-s", targetMobile.getName(), "shell", "pm", "list",
					"packages");
			pb.redirectErrorStream(true);
			BufferedReader reader = null;
			Process process = null;
			InputStream is = null;
			try {
				process = pb.start();
				is = process.getInputStream();
				reader = new BufferedReader(new InputStreamReader(is));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.endsWith(app.getId())) {
						appExists = true;
						break;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close(reader, process, is);
			}
		}
		return appExists;
	}

	/**
	 * Uses a plain "adb install -r" unless the secondary-storage flag is set. A "failed" line
	 * falls back to reInstallApplication. A "failure" line throws, with a separate message when
	 * the user cancelled the install.
	 */
	private void installApp(final Apps app) throws OperateException {
		if (isNeedSetInstallLoation()) {
			reInstallApplication(app);
		} else {
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws OperateException {
					if (line.toLowerCase().indexOf("failed") > -1) {
						reInstallApplication(app);
					} else if (line.toLowerCase().indexOf("failure") > -1) {
						if (line.toLowerCase().indexOf("install_canceled_by_user") > -1) {
							throw new OperateException("安装失败，失败原因：" + line
									+ "。\n请手动点亮手机屏幕，并重新运行真机调试，注：可能需要在手机上确认安装。");
						}
						throw new OperateException("安装失败，失败原因：" + line + "。\n请使用手机助手手动安装"
								+ app.getBasePath() + "到手机上，并重新运行真机调试。");
					} else {
						println(line, null);
					}
					return false;
				}
			}, "-s", targetMobile.getName(), "install", "-r", app.getBasePath());
		}
	}

	/**
	 * Pushes the APK to the sdcard root and installs it from there with "pm install -r", removing
	 * the copy after "Success". With the secondary-storage flag set, it first saves the install
	 * location, forces location 1 and restores the saved value after installing.
	 */
	protected void reInstallApplication(final Apps app) throws OperateException {
		final String sdcardAPKDir = getSdcardDir() + "/";
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException, OperateException {
				if (line.toLowerCase().indexOf("failed") > -1
						|| line.toLowerCase().indexOf("failure") > -1) {
					throw new OperateException("安装失败，失败原因：" + line + "。\n请使用手机助手手动安装"
							+ app.getBasePath() + "到手机上，并重新运行真机调试。");
				} else {
					println(line, null);
					return false;
				}
			}
		}, "-s", targetMobile.getName(), "push", app.getBasePath(), sdcardAPKDir);
		// Starts at "0" and only takes the device's answer if it is exactly 0, 1 or 2, so the
		// restore step always gets a valid value.
		final String[] options = { "0" };
		if (isNeedSetInstallLoation()) {
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) {
					line = line.trim();
					if (StringUtil.isNotBlank(line)
							&& (line.equals("0") || line.equals("1") || line.equals("2"))) {
						options[0] = line;
					}
					return false;
				}

			}, "-s", targetMobile.getName(), "shell", "pm", "get-install-location");
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) {
					return false;
				}
			}, "-s", targetMobile.getName(), "shell", "pm", "set-install-location", "1");
		}
		File apkFile = new File(app.getBasePath());
		final String sdcardAPKPath = sdcardAPKDir + apkFile.getName();
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws OperateException {
				if (line.toLowerCase().indexOf("failed") > -1) {
					throw new OperateException("安装失败，失败原因：" + line + "。\n请使用手机助手手动安装"
							+ app.getBasePath() + "到手机上，并重新运行真机调试。");
				}
				if (line.toLowerCase().indexOf("failure") > -1) {
					if (line.toLowerCase().indexOf("install_canceled_by_user") > -1) {
						throw new OperateException("安装失败，失败原因：" + line
								+ "。\n请手动点亮手机屏幕，并重新运行真机调试");
					}
					throw new OperateException("安装失败，失败原因：" + line + "。\n请使用手机助手手动安装"
							+ app.getBasePath() + "到手机上，并重新运行真机调试。");
				}
				println(line, null);
				// Only a line exactly equal to "Success" removes the pushed APK; other output
				// leaves it on the sdcard.
				if ("Success".equals(line)) {
					executeADBCommand(new IConsoleLineReader() {

						@Override
						public boolean readLine(String line) {
							return false;
						}
					}, "-s", targetMobile.getName(), "shell", "rm", "-r", sdcardAPKPath);
				}
				return false;

			}
		}, "-s", targetMobile.getName(), "shell", "pm", "install", "-r", sdcardAPKPath);
		if (isNeedSetInstallLoation()) {
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) {
					return false;
				}
			}, "-s", targetMobile.getName(), "shell", "pm", "set-install-location", options[0]);
		}
	}

	public String getSdcardDir() {
		return targetMobile.getSdcardDir();
	}

	/**
	 * Clears the app's resource folder, then runs "adb uninstall". The result is true only when
	 * the last output line is "Success", because each line's reader answer overwrites the previous
	 * one.
	 */
	private boolean uninstallApplication(final Apps app) throws OperateException {
		deletePackage(app);
		if (!DefaultMobileManager.isCustom()) {
			println("检测到HBuilder调试基座有更新,正在删除旧版本...", null);
		} else {
			println("检测到自定义基座有更新,正在删除旧版本...", null);
		}
		return executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) {
				if ("Success".equals(line)) {
					if (!DefaultMobileManager.isCustom()) {
						println("删除旧版HBuilder调试基座成功", null);
					} else {
						println("删除旧版自定义基座基座成功", null);
					}
					return true;
				} else {
					if (!DefaultMobileManager.isCustom()) {
						println("删除旧版HBuilder调试基座失败", null);
					} else {
						println("删除旧版自定义基座失败", null);
					}
					return false;
				}

			}

		}, "-s", targetMobile.getName(), "uninstall", app.getId());
	}

	/**
	 * Empties the app's resource folder on the device with "rm -r <root>*" and recreates it with
	 * mkdir. Lines with "failed" are printed as errors, and mkdir's "File exists" notice is hidden
	 * because an existing folder is expected.
	 */
	@Override
	public void deletePackage(Apps app) throws OperateException {
		setTaskName(Messages.AndroidLauncher_Delecting_Resource);
		final String wwwroot = getWWWROOTDir(app);
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) {
				if (line.indexOf("failed") > -1) {
					println(line, new OperateException(line, true));
				} else {
					println(line, null);
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "rm", "-r", wwwroot + "*");
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) {
				if (line.indexOf("failed") > -1) {
					if (!line.endsWith(" File exists")) {
						println(line, new OperateException(line, true));
					}
				} else {
					if (!line.endsWith(" File exists")) {
						println(line, null);
					}
				}
				return false;

			}
		}, "-s", targetMobile.getName(), "shell", "mkdir", wwwroot);
	}

	/**
	 * Compiled project types with a compile path push their compiled output; other projects push
	 * the app's resource folder when it exists, falling back to the project location.
	 */
	private String getSourcePath(Apps app) {
		Project project = app.getProject();
		String prefixPath;
		if ((project.isQuickApp() || project.isUniApp() || project.isUniAppVue())
				&& StringUtil.isNotBlank(project.getCompilePath())) {
			prefixPath = project.getCompilePath();
		} else {
			if (app.getResourcePath() != null && app.getResourcePath().exists()) {
				prefixPath = app.getResourcePath().getAbsolutePath();
			} else {
				prefixPath = project.getLocation();
			}
		}
		return prefixPath;
	}

	/**
	 * Pushes the whole source tree into the device's resource root, then asks the app to reload
	 * the compiled files. A failed line whose relative path contains a CJK character aborts the
	 * push. A missing sdcard path also aborts. Other failures are printed, unless
	 * HMobileDeviceLauncher.isSpecFile accepts the line.
	 */
	@Override
	public void pushPackage(final Apps app) throws OperateException {
		setTaskName(Messages.AndroidLauncher_Synchronizing_Resource);
		final String wwwroot = getWWWROOTDir(app);
		final Project project = app.getProject();
		final String prefixPath = getSourcePath(app);
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException, OperateException {
				if (line.startsWith("failed")) {
					// Both root paths are removed before the CJK check, so only the relative file
					// name is tested and characters in the install or device root do not abort the
					// push.
					String rLine = line.replace(wwwroot, "");
					rLine = rLine.replace(prefixPath, "");
					if (pattern.matcher(rLine).find()) {
						println(line, new OperateException(""));
						throw new OperateException("文件名不能含有中文，请确认文件名是否合法");
					} else if (!HMobileDeviceLauncher.isSpecFile(line)) {
						if (line.endsWith("No such file or directory")) {
							println("同步失败，失败原因：" + line, new OperateException(""));
							throw new OperateException(
									"访问sdcard目录失败，请确认手机sdcard目录可使用；若使用手机模拟器，请为模拟器分配sdcard");
						}
						println("同步失败，失败原因：" + line, new OperateException(""));
					}
				} else if (line.endsWith("Permission denied")
						&& targetMobile.getOSVersion().startsWith("11")) {
					println("检测到正在运行真机调试的是安卓11设备，可能会出现读写失败问题，如遇到此类问题，请参考 https://help.launcher.example/article/97",
							new OperateException(""));
				}
				// Cancelling the monitor stops reading without the stop flag, so executeADBCommand
				// closes adb and returns normally.
				if (isExited()) {
					throw new BreakException();
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "push", prefixPath + "/.", wwwroot);
		String[] compileFiles = project.getCompileFiles();
		if (app.isNeedSendFlush() && (compileFiles != null && compileFiles.length > 0)) {
			String[] files = app.getProject().getCompileFiles();
			if (files != null && files.length > 0) {
				StringBuffer sb = new StringBuffer();
				for (String refrence : files) {
					sb.append(refrence);
					sb.append("|");
				}
				if (StringUtil.isNotBlank(sb.toString())) {
					String targetPath = sb.toString();
					// Joining with a trailing '|' leaves one extra separator; ["", "a.js"] gives
					// "|a.js|" and both trims leave "a.js".
					if (targetPath.endsWith("|")) {
						targetPath = targetPath.substring(0, targetPath.length() - 1);
					}
					if (targetPath.startsWith("|")) {
						targetPath = targetPath.substring(1);
					}
					sendFlushCommand(MessageFormat.format(UPDATE_SINGLE_FILE_PATTERN, targetPath),
							true, app);
				}
			}
		}
	}

	/**
	 * A cancelled monitor is also marked done here, so callers that see true should not report
	 * further progress.
	 */
	private boolean isExited() {
		if (monitor != null) {
			if (monitor.isCanceled()) {
				monitor.done();
				return true;
			}
		}
		return false;
	}

	private void setTaskName(String string) {
		if (monitor != null) {
			monitor.setTaskName(string);
		}
	}

	/**
	 * Pushes one file to the same relative path under the resource root, then sends a reload
	 * naming the files that reference it. The CJK check uses the path as given, before its leading
	 * slash is removed.
	 */
	@Override
	public void pushResource(final Apps app, String resourcePath,
			String resourceRefPath, String targetPath) throws OperateException {
		final String wwwroot = getWWWROOTDir(app);
		final String fileTPath = targetPath;
		if (targetPath.startsWith("/")) {
			targetPath = targetPath.substring(1);
		}
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException, OperateException {
				if (line.contains("out of date")) {
					return false;
				}
				if (line.startsWith("failed")) {
					if (!HMobileDeviceLauncher.isSpecFile(line)) {
						println(line, new OperateException(""));
					}
					if (pattern.matcher(fileTPath).find()) {
						throw new OperateException("文件名不能含有中文，请确认文件名是否合法。");
					}
				} else {
					println(line, null);
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "push", resourcePath, wwwroot + targetPath);
		sendFlushCommand(app, resourceRefPath, targetPath);
	}

	/**
	 * Pushes each changed file from the project output folder to the same relative path on the
	 * device. Unlike pushResource, it sends no reload command.
	 */
	@Override
	public void pushResources(final Apps targetApp, String[] changeFiles) throws OperateException {
		final String wwwroot = getWWWROOTDir(targetApp);
		final String sourceRoot = targetApp.getProjectOutputDir();
		for (String targetPath : changeFiles) {
			final String fileTPath = targetPath;
			if (targetPath.startsWith("/")) {
				targetPath = targetPath.substring(1);
			}
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws BreakException, OperateException {
					if (line.contains("out of date")) {
						return false;
					}
					if (line.startsWith("failed")) {
						if (!HMobileDeviceLauncher.isSpecFile(line)) {
							println(line, new OperateException(""));
						}
						if (pattern.matcher(fileTPath).find()) {
							throw new OperateException("文件名不能含有中文，请确认文件名是否合法。");
						}
					} else {
						println(line, null);
					}
					return false;
				}
			}, "-s", targetMobile.getName(), "push", sourceRoot + targetPath, wwwroot + targetPath);
		}
	}

	/**
	 * Sends a debug-refresh or a restart script command depending on the app's flag; a null
	 * project does nothing, and every error is printed rather than thrown.
	 */
	@Override
	public void sendRestartCmd(Apps app) throws OperateException {
		Project project = app.getProject();
		try {
			if (project == null) {
				return;
			}
			if (app.isDebugRefresh()) {
				sendFlushCommand("snc:script debugRefresh", true, app);
			} else {
				sendFlushCommand("snc:script restart", true, app);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the command to the forwarded port with the platform's default encoding. Only the
	 * root-path query reads a reply, up to end of stream. Any failure other than an unknown host
	 * rebuilds the adb forward and tries once more, passing false so the retry cannot repeat.
	 */
	public void sendFlushCommand(final String command, boolean needReConnect, Apps app)
			throws OperateException {
		if (StringUtil.isEmpty(command)) {
			return;
		}

		Socket socket = null;
		OutputStream commandExecutor = null;
		InputStream input = null;
		try {
			socket = new Socket("127.0.0.1", forwardPort);
			commandExecutor = socket.getOutputStream();
			commandExecutor.write(command.getBytes());
			commandExecutor.flush();
			// The reply is ignored when it is blank, ends with "/0" or equals the current sdcard
			// root with or without a trailing slash. Otherwise the app uses a different storage
			// than the pushed files, so the code switches to the secondary storage path.
			if (command.contains(ROOT_PATH_COMMAND)) {
				input = socket.getInputStream();
				String line = IOUtils.toString(input);
				input.close();
				if (StringUtil.isBlank(line)) {
					return;
				}
				String oldDir = getSdcardDir();
				if (line.endsWith("/0") || line.equals(oldDir) || line.equals(oldDir + "/")) {
					return;
				}
				final boolean[] isSetted = { false };
				executeADBCommand(new IConsoleLineReader() {

					@Override
					public boolean readLine(String line) throws OperateException {
						if (StringUtil.isNotBlank(line) && line.startsWith("/")) {
							println("获取外置sdcard目录为：" + line, null);
							targetMobile.setSdcardDir(line);
							isSetted[0] = true;
						}
						return false;
					}
				}, "-s", targetMobile.getName(), "shell", "echo", ENV_SECONDARY_STORAGE);
				boolean isSuccessed = false;
				// After switching roots, the whole package is pushed again into the new location;
				// a push failure is printed and counted as unsuccessful.
				if (isSetted[0]) {
					println("检测到sdcard目录为：" + getSdcardDir(), null);
					println("默认sdcard目录为：" + oldDir, null);
					if (DefaultMobileManager.isCustom()) {
						println("检测到手机上自定义基座App使用的资源目录与同步目录不一致，将重新同步资源并重启", new OperateException(
								""));
					} else {
						println("检测到手机上HBuilder基座App使用的资源目录与同步目录不一致，将重新同步资源并重启", new OperateException(
								""));
					}
					try {
						println("重新同步替换资源...", null);
						pushPackage(app);
						isSuccessed = true;
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
				// When no secondary path was found, or the re-push failed, the root reverts to
				// $EXTERNAL_STORAGE, but only if the secondary path had been set.
				if (!isSuccessed) {
					if (isSetted[0]) {
						executeADBCommand(new IConsoleLineReader() {

							@Override
							public boolean readLine(String line) throws OperateException {
								if (StringUtil.isNotBlank(line) && line.startsWith("/")) {
									targetMobile.setSdcardDir(line);
								}
								return false;
							}
						}, "-s", targetMobile.getName(), "shell", "echo", EXTERNAL_STORAGE);
					}
					return;
				}
				// Restarts with needSend false, so the new start does not send the root-path query
				// again and cannot loop back into this branch.
				stopApplication(app);
				startHBuilderApp(app, false);
				return;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (Throwable e) {
			if (needReConnect) {
				forwardToMobile();
				needReConnect = false;
				sendFlushCommand(command, needReConnect, app);
			}
		} finally {
			try {
				close(null, null, input);
				if (socket != null) {
					socket.close();
				}
				if (commandExecutor != null) {
					commandExecutor.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void startApplication(final Apps app) throws OperateException {
		if (DefaultMobileManager.isCustom()) {
			setTaskName("正在启动自定义基座...");
		} else {
			setTaskName(com.prirovio.launcher.core.Messages.HMobileDeviceLauncher_Starting_App);
		}
		boolean isStarted = startHBuilderApp(app, true);
		if (isStarted) {
			HMobileDeviceLauncher.openPerspective();
		}
	}

	/**
	 * Lists the device's webview debug sockets and asks each one for its page list over HTTP. It
	 * returns page descriptions keyed by socket name. Sockets whose request or parse fails are
	 * left out, and a device with no sockets gives an empty map.
	 */
	@Override
	public Map<String, List<RemoteDebugObject>> getRemoteDebugUrls(final Mobile mobile)
			throws OperateException {
		targetMobile = mobile;
		Map<String, List<RemoteDebugObject>> remoteDebugObjectMap = new HashMap<String, List<RemoteDebugObject>>();
		mobile.clearPid();
		final boolean[] added = { false };
		executeADBCommand(new IConsoleLineReader() {

			private String wdr = "webview_devtools_remote_";

			@Override
			public boolean readLine(String line) throws OperateException {
				// From a /proc/net/unix line ending in "@webview_devtools_remote_4321", the name
				// "webview_devtools_remote_4321" is kept as the socket to forward to.
				if (StringUtil.isNotBlank(line) && line.contains(wdr)) {
					int index = line.indexOf(wdr);
					mobile.addPid(line.substring(index));
					added[0] = true;
				}
				return false;
			}
		}, "-s", mobile.getName(), "shell", "grep", "-a", "webview_devtools_remote",
				"/proc/net/unix");
		// Falls back to cat piped into grep, which runs as one shell command on the device, in
		// case the first form lists nothing.
		if (!added[0]) {
			executeADBCommand(new IConsoleLineReader() {

				private String wdr = "webview_devtools_remote_";

				@Override
				public boolean readLine(String line) throws OperateException {
					if (StringUtil.isNotBlank(line) && line.contains(wdr)) {
						int index = line.indexOf(wdr);
						mobile.addPid(line.substring(index));
						added[0] = true;
					}
					return false;
				}
			}, "-s", mobile.getName(), "shell", "cat", "/proc/net/unix", "|", "grep",
					"webview_devtools_remote");
		}
		Set<String> pids = mobile.getPids();
		if (pids.size() < 1) {
			return remoteDebugObjectMap;
		}
		// Each socket is forwarded to its own local port; after each one the next free port above
		// the last is taken, so two sockets never share a forward.
		int port = IOUtil.findFreePort(9888);
		for (String pid : pids) {
			// Cleared per socket, so each socket reads its own manifest name on its first page
			// that lies inside the base package's folder.
			appName = null;
			if (StringUtil.isNotBlank(pid)) {
				executeADBCommand(new IConsoleLineReader() {

					@Override
					public boolean readLine(String line) throws OperateException {
						return false;
					}
				}, "-s", mobile.getName(), "forward", "tcp:" + port, "localabstract:" + pid);
				DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpParams httpParams = httpclient.getParams();
				httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30 * 1000);
				httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30 * 1000);
				httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
				httpParams.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, "UTF-8");
				try {
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					// The page list comes from the "/json" endpoint of the forwarded socket, with
					// 30 s connect and read timeouts.
					String httpResponse = httpclient.execute(new HttpGet("http://127.0.0.1:" + port
							+ "/json"), responseHandler);
					JSONArtifact jsonArtifact = JSON.parse(httpResponse);
					List<RemoteDebugObject> urls = new ArrayList<RemoteDebugObject>();
					if (jsonArtifact instanceof JSONArray) {
						JSONArray jsonArray = (JSONArray) jsonArtifact;
						for (int i = 0; i < jsonArray.size(); i++) {
							try {
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								RemoteDebugObject obj = transferRemoteDebugObject(mobile,
										jsonObject, pid);
								// Pages of this special view file titled "View" are skipped; other
								// pages of that file keep their entry but get a blank file path.
								if ("__uniappview.html".equalsIgnoreCase(obj.getFilePath())) {
									if ("View".equals(obj.getTitle())) {
										continue;
									}
									obj.setFilePath("");
								}
								urls.add(obj);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (jsonArtifact instanceof JSONObject) {
						try {
							JSONObject jsonObject = (JSONObject) jsonArtifact;
							urls.add(transferRemoteDebugObject(mobile, jsonObject, pid));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					remoteDebugObjectMap.put(pid, urls);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
			}
			port = IOUtil.findFreePort(++port);
		}
		return remoteDebugObjectMap;
	}

	/**
	 * Copies the page fields into a RemoteDebugObject. For a page under the base package's www
	 * folder, it also derives the project-relative file path and pulls that app's manifest.json to
	 * read its name.
	 */
	private RemoteDebugObject transferRemoteDebugObject(final Mobile mobile, JSONObject jsonObject,
			final String pid) throws JSONException, OperateException, JsonSyntaxException,
			FileNotFoundException, IOException {
		RemoteDebugObject remoteDebugObject = new RemoteDebugObject();
		String key = "devtoolsFrontendUrl";
		if (jsonObject.containsKey(key)) {
			String devtoolsFrontendUrl = jsonObject.getString(key);
			if (StringUtil.isNotBlank(devtoolsFrontendUrl)) {
				remoteDebugObject.setDevtoolsFrontendUrl(devtoolsFrontendUrl);
				// For a frontend URL whose query is "?ws=X", uri becomes the fixed bundled
				// inspector path followed by "?ws=X"; a URL that starts with "?" gives no uri
				// because the index must be above 0.
				int index = devtoolsFrontendUrl.indexOf("?");
				if (index > 0) {
					String uri = devtoolsFrontendUrl.substring(index);
					uri = "chrome-devtools://devtools/bundled/inspector.html" + uri;
					remoteDebugObject.setUri(uri);
				}
			}
		}
		key = "url";
		if (jsonObject.containsKey(key)) {
			String url = jsonObject.getString(key);
			if (StringUtil.isNotBlank(url)) {
				remoteDebugObject.setRemoteFilePath(url);
				String p = "www";
				int index = url.indexOf(p);
				if (url.indexOf("/io.dcloud.HBuilder/") > 0 && index > 1) {
					String filePath = url.substring(index + p.length() + 1);
					remoteDebugObject.setFilePath(filePath);
					if (StringUtil.isBlank(appName)) {
						String wwwPath = url.substring(0, index + p.length() + 1);
						wwwPath = wwwPath.replace("file://", "");
						String manifestPath = wwwPath + "manifest.json";
						String tmpPath = LauncherTools.getTmpPath();
						File tmpManifest = new File(tmpPath, "manifest.json");
						File parent = tmpManifest.getParentFile();
						if (!parent.exists() || !parent.isDirectory()) {
							parent.mkdirs();
						}
						executeADBCommand(new IConsoleLineReader() {

							@Override
							public boolean readLine(String line) throws OperateException {
								return false;
							}
						}, "-s", mobile.getName(), "pull", manifestPath,
								tmpManifest.getAbsolutePath());
						if (tmpManifest.exists()) {
							try {
								JsonElement jsonElement = new JsonParser().parse(IOUtils
										.toString(new FileInputStream(tmpManifest),
												Charset.forName("UTF-8")));
								JsonObject manifestJson = jsonElement.getAsJsonObject();
								appName = manifestJson.get("name").getAsString();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		key = "id";
		if (jsonObject.containsKey(key)) {
			remoteDebugObject.setId(jsonObject.getString(key));
		}
		key = "title";
		if (jsonObject.containsKey(key)) {
			remoteDebugObject.setTitle(jsonObject.getString(key));
		}
		key = "webSocketDebuggerUrl";
		if (jsonObject.containsKey(key)) {
			remoteDebugObject.setWebSocketDebuggerUrl(jsonObject.getString(key));
		}
		remoteDebugObject.setPid(pid);
		remoteDebugObject.setAppName(appName);
		return remoteDebugObject;
	}

	/**
	 * Starts the app and checks "ps" up to three times, waiting 1 s between start and check. It
	 * prints whether the app came up. When it did and needSend is set, it sends the root-path
	 * query so a storage mismatch can be detected.
	 */
	public boolean startHBuilderApp(Apps app, boolean needSend) throws OperateException {
		if (DefaultMobileManager.isCustom()) {
			if (app.isRestart()) {
				println("正在重启自定义基座...", null);
			} else {
				println("正在启动自定义基座...", null);
			}
		} else {
			if (app.isRestart()) {
				println("正在重启HBuilder调试基座...", null);
			} else {
				println(com.prirovio.launcher.core.Messages.HMobileDeviceLauncher_Starting_App, null);
			}
		}
		int i = 0;
		boolean isStarted = false;
		// An interrupt during the wait is swallowed and the check still runs.
		while (i < 3) {
			i++;
			startApp(app);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			isStarted = checkAppIsStarted(app);
			if (isStarted) {
				break;
			}
		}
		boolean isFirstRunIphoe = false;
		if (isFirstRunIphoe) {
			if (!DefaultMobileManager.isCustom()) {
				println(
						"初次使用注意：\n1、联机调试并非打包，调试基座 HBuilder 是默认的测试包，权限、图标都不可自定义。只有在点菜单\"发行-发行为原生安装包\"时才能自定义这些设置\n2、更改文件保存后会自动同步到手机并刷新界面\n3、Android手机可使用console.log()调试",
						new OperateException(null));
			} else {
				println("初次使用注意：\n1、更改文件保存后会自动同步到手机并刷新界面\n2、Android手机可使用console.log()调试",
						new OperateException(null));
			}
		}

		if (isNeedWarnCache()) {
			println(
					"当前App真机运行状态为不使用缓存的模式，此模式下手机端App运行效率可能下降，但可准确获取页面引用关系。\n为生成全面的页面引用关系，则请把App中每个页面和不同逻辑的状态均点击测试一遍，HBuilder会自动生成页面引用关系。",
					new OperateException(null));
		}
		if (isStarted) {
			println("应用【" + app.getAppName() + "】已启动...", new OperateException(null));
			if (needSend) {
				sendFlushCommand(ROOT_PATH_COMMAND, true, app);
			}
		} else {
			if (DefaultMobileManager.isCustom()) {
				println("如手机上自定义基座App未启动，请手动启动...", new OperateException(null));
			} else {
				println("如手机上HBuilder调试基座未启动，请手动启动...", new OperateException(null));
			}
		}
		return isStarted;
	}

	/**
	 * Same retry loop as startHBuilderApp, but it launches through debugApp with the debug proxy
	 * address.
	 */
	public boolean debugHBuilderApp(Apps app, boolean needSend, String proxyip)
			throws OperateException {
		println("正在启动调试应用...", null);
		int i = 0;
		boolean isStarted = false;
		while (i < 3) {
			i++;
			debugApp(app, proxyip);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			isStarted = checkAppIsStarted(app);
			if (isStarted) {
				break;
			}
		}

		if (isStarted) {
			println("应用【" + app.getAppName() + "】已启动...", new OperateException(null));
			if (needSend) {
				sendFlushCommand(ROOT_PATH_COMMAND, true, app);
			}
		} else {
			if (DefaultMobileManager.isCustom()) {
				println("启动手机上的自定义基座App失败，请手动启动...", new OperateException(null));
			} else {
				println("未检测到手机上HBuilder基座运行状态，如未启动请手动启动手机上的HBuilder基座...",
						new OperateException(null));
			}
		}
		return isStarted;
	}

	/**
	 * Plain projects are started by component name only. The two compiled project types also get
	 * the app id plus "needUpdateApp" false and "reload" true extras. Any output line containing
	 * "error" stops with an exception.
	 */
	private void startApp(final Apps app) throws OperateException {
		if (!app.getProject().isQuickApp() &&
				!app.getProject().isUniApp()) {
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws BreakException {
					if (line.indexOf("error") > -1) {
						throw new BreakException(line, true);
					}
					return false;
				}
			}, "-s", targetMobile.getName(), "shell", "am", "start", "-n", app.getId() + "/"
					+ app.getPackageName());
		} else {
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws BreakException {
					if (line.indexOf("error") > -1) {
						throw new BreakException(line, true);
					}
					return false;
				}
			}, "-s", targetMobile.getName(), "shell", "am", "start", "-n", app.getId() + "/"
					+ app.getPackageName(), "--es", "appid", app.getAppid(), "--ez",
					"needUpdateApp", "false", "--ez", "reload", "true");
		}
	}

	private void debugApp(final Apps app, String proxyinfo) throws OperateException {
		if (app.getProject().isUniApp() ||
				app.getProject().isQuickApp()) {
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws BreakException {
					if (line.indexOf("error") > -1) {
						throw new BreakException(line, true);
					}
					return false;
				}
			}, "-s", targetMobile.getName(), "shell", "am", "start", "-n", app.getId() + "/"
					+ app.getPackageName(), "--es", "appid", app.getAppid(), "--ez", "reload",
					"true", "--ez", "needUpdateApp", "false", "--ez", "sDebugServerConnectable",
					"true", "--es", "sRemoteDebugProxyUrl", "ws://" + proxyinfo
							+ "/debugProxy/native");
		}
	}

	/**
	 * Reports a start when any "ps" line ends with the app id; a null app gives false without
	 * calling adb.
	 */
	public boolean checkAppIsStarted(final Apps app) throws OperateException {
		final boolean[] isStarts = { false };
		if (app == null) {
			return isStarts[0];
		}

		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException {
				if (line.endsWith(app.getId())) {
					isStarts[0] = true;
				}

				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "ps");

		return isStarts[0];
	}

	/**
	 * Force-stops the app's package; its output is ignored.
	 */
	@Override
	public void stopApplication(final Apps app) throws OperateException {
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException {
				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "am", "force-stop", app.getId());
	}

	/**
	 * True from getApplicationLog until the device is lost; clearApplicationLog only clears and
	 * kills logcat when it is set.
	 */
	private boolean isLogcating = false;

	private Thread logThread;

	/**
	 * Runs logcat in its own thread and turns each line into console output. Along the way it
	 * extracts cloud-function request markers, joins split messages, translates source maps and
	 * tidies stack frames. The thread ends when logcat's stream closes or the device is lost.
	 */
	@Override
	public void getApplicationLog(final Apps app) {
		isLogcating = true;
		final Project project = app.getProject();
		logThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Holds the last bracketed level tag; it is overwritten but not cleared, so a
					// later line without a tag keeps the previous line's level.
					final String[] level = new String[1];
					final Map<String, String> connectMap = new HashMap<String, String>();
					executeADBCommand(new IConsoleLineReader() {

						@SuppressWarnings("unchecked")
						@Override
						public boolean readLine(String line) throws BreakException {
							// After an interrupt, lines are still read but dropped.
							if (logThread.isInterrupted()) {
								return false;
							}
							if (line.startsWith("--------")
									|| (line.contains("Vue") && line.contains("weex"))) { // ignore
								return false;
							}

							/**云函数请求日志监听**/
							int yun_offset_begin = -1, yun_offset_end= -1, yun_offset_start= 0;
							String yun_type = "";
							// Two request marker pairs, each tagged with its own type string, wrap
							// a JSON object. Its spaceId, functionName and requestId go to
							// Workbench.addRequestLogTask, and the line is not printed.
							if (line.contains("[aliyun-request")) {
								yun_offset_begin = line.indexOf("[aliyun-request]");
								yun_offset_end = line.indexOf("[/aliyun-request]");
								yun_offset_start = yun_offset_begin + "[aliyun-request]".length();
								yun_type = "aliyun";
							} else {
								if (line.contains("[tcb-request")) {
									yun_offset_begin = line.indexOf("[tcb-request]");
									yun_offset_end = line.indexOf("[/tcb-request]");
									yun_offset_start = yun_offset_begin + "[tcb-request]".length();
									yun_type = "tcb";
								}
							}
							if (yun_offset_begin != -1 && yun_offset_end != -1) {
								String mRequest = line.substring(yun_offset_start, yun_offset_end);
								try {
									Map<?,?> mParam = new Gson().fromJson(mRequest, Map.class);
									String mSpaceID = String.valueOf(mParam.get("spaceId"));
									String mFunctionName = String.valueOf(mParam.get("functionName"));
									String mRequestID = String.valueOf(mParam.get("requestId"));
									Workbench.addRequestLogTask(yun_type, mRequestID, mFunctionName,
											mSpaceID, (IPrintlnable) launcherListener);
								} catch (Exception e) {
									e.printStackTrace();
								}
								return false;
							}

							int index = line.indexOf(":");
							if (index != -1) {
								String start = line.substring(0, index);
								line = line.substring(index + 1, line.length());
								String iConsole = "I console :";
								index = line.indexOf(iConsole);
								if (index > -1) {
									line = line.substring(index + iConsole.length(), line.length());
								}
								boolean isStreamJson = start.contains(".stream_json")
										|| line.contains(".stream_json");
								if (isStreamJson) {
									processAppStreamJSonLine(project, line);
									return false;
								}
								line = line.trim();
								String regStr = "\\[.*?\\]";
								// A leading bracket token such as "[ERROR]" becomes the level and
								// is removed; lines starting with the cloud-function prefix keep
								// their bracket.
								if (line.startsWith("[") && !line.startsWith("[云函数:")) {
									Pattern pattern = Pattern.compile(regStr);
									Matcher matcher = pattern.matcher(line);
									while (matcher.find()) {
										level[0] = matcher.group(0);
										if (line.indexOf(level[0]) != -1) {
											line = line.substring(line.indexOf(level[0])
													+ level[0].length());
											break;
										}
									}
								}

								// Long messages arrive in chunks: "[___Connect_7]part1" is stored,
								// and "[___Connect_7]part2[___Connect_7END]" prints "part1part2".
								// Every chunk before the END marker returns without printing.
								if (line.startsWith("[___Connect_")) {
									Pattern pattern = Pattern.compile(regStr);
									Matcher matcher = pattern.matcher(line);
									while (matcher.find()) {
										String connectKey = matcher.group(0);
										if (line.indexOf(connectKey) < 0) {
											continue;
										}
										String connectStr = "";
										if (connectMap.containsKey(connectKey)) {
											connectStr = connectMap.get(connectKey);
										}
										line = line.substring(line.indexOf(connectKey)
												+ connectKey.length());
										String endConnectKet = connectKey.replace("]", "END]");
										boolean isEnd = false;
										if (line.endsWith(endConnectKet)) {
											line = line.replace(endConnectKet, "");
											isEnd = true;
										}
										connectStr += line;
										if (isEnd) {
											connectMap.remove(connectKey);
											line = connectStr;
											break;
										} else {
											connectMap.put(connectKey, connectStr);
											return false;
										}
									}
								}

								line = HMobileDeviceLauncher.transSourceMapLog(line, sourceMap);

								// Rewrites stack frames such as "at
								// <prefix>pages/index.vue?abc:12:5" to "at pages/index.vue:12:5",
								// dropping the query between '?' and the first ':'.
								String prefix = "at uni-app:///";
								int pindex = line.indexOf(prefix);
								if (pindex > 0) {
									String startSrt = line.substring(0, pindex + 3);
									String endStr = line.substring(pindex + prefix.length());
									String qpstr = "?";
									String cpstr = ":";
									int qpindex = endStr.indexOf(qpstr);
									int cpindex = endStr.indexOf(cpstr);
									if (qpindex > 0 && cpindex > 0) {
										endStr = endStr.substring(0, qpindex)
												+ endStr.substring(cpindex);
										line = startSrt + endStr;
									}
								}

								// Error-level lines are printed as errors, with a hint appended to
								// the undefined-global message. Other lines go to the
								// auto-transfer hook when one is set and contains its completion
								// text, and are printed otherwise.
								if (level[0] != null
										&& (level[0].equals("[ERROR]") || level[0].equals("[error]"))) {
									line = line.replace(
											": plus is not defined",
											": plus is not defined (提示: 请在plus ready后再调用plus api)");
									println(line, new OperateException(""));
								} else {
									IAutoTransfor at = HMobileDeviceLauncher.getAutoTransfor();
									if (at != null) {
										if (line.contains(at.getCompletedLog())) {
											at.completed();
										} else {
											println(line, null);
										}
									} else {
										println(line, null);
									}
								}

							} else {
								println(line, null);
							}
							return false;
						}
					}, "-s", targetMobile.getName(), "logcat", "-s", "console .stream_json");
				} catch (OperateException e) {
					e.printStackTrace();
				}
			}
		});
		logThread.start();
	}

	/**
	 * Interrupts the log thread, then, if logging was active, clears the device log buffer and
	 * kills each logcat process on the device by pid.
	 */
	@Override
	public void clearApplicationLog(final Apps app) throws OperateException {
		if (logThread != null) {
			logThread.interrupt();
		}
		if (!isLogcating) {
			return;
		}
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException {
				println(line, null);
				return false;
			}
		}, "-s", targetMobile.getName(), "logcat", "-c");

		// killprocess
		try {
			List<String> pidCMDS = new ArrayList<String>();
			// On Windows, cmd runs the pipe, so findstr filters adb's output on the host.
			// Elsewhere "|" and grep are handed to adb, which passes them to the device shell.
			if (PlatformUtil.isWindows()) {
				pidCMDS.add("cmd");
				pidCMDS.add("/c");
				pidCMDS.add(LauncherTools.ADB_PATH);// adb
				pidCMDS.add("-s");
				pidCMDS.add(targetMobile.getName());
				pidCMDS.add("shell");
				pidCMDS.add("ps");
				pidCMDS.add("|");
				pidCMDS.add("findstr");
				pidCMDS.add("logcat");
			} else {
				pidCMDS.add(LauncherTools.ADB_PATH);// adb
				pidCMDS.add("-s");
				pidCMDS.add(targetMobile.getName());
				pidCMDS.add("shell");
				pidCMDS.add("ps");
				pidCMDS.add("|");
				pidCMDS.add("grep");
				pidCMDS.add("logcat");
			}
			ProcessBuilder pPB = new ProcessBuilder(pidCMDS);
			final Process pidProcess = pPB.start();
			pidProcess.getOutputStream().flush();
			pidProcess.getOutputStream().close();
			Scanner pidIn = new Scanner(pidProcess.getInputStream());
			while (pidIn.hasNextLine()) {
				String line = pidIn.nextLine();
				if (StringUtil.isBlank(line)) {
					continue;
				}
				// For "shell  4321 ... logcat" the user column is removed and the first token,
				// "4321", is the pid killed on the device.
				if (line.startsWith("shell")) {
					line = line.replaceFirst("shell", "").trim();
				}
				String[] pids = line.split(" ");
				String pid = pids[0];
				killAdbByPid(pid);
			}
			pidIn.close();
			pidProcess.destroy();
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends "kill -9" to the given pid on the target device; the output is ignored.
	 */
	private void killAdbByPid(String pid) throws OperateException {
		executeADBCommand(new IConsoleLineReader() {
			@Override
			public boolean readLine(String line) throws BreakException {
				// ignore
				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "kill", "-9", pid);

	}

	/**
	 * Kills adb processes at the OS level after interrupting the log thread. On Windows it uses
	 * wmic, limited to executables at the bundled or ADB_PATH_31 location. On macOS it checks each
	 * process through processPID. Other platforms do nothing.
	 */
	public void killADBProcess() {
		stopJobs();
		try {
			initAdbDir();
			if (PlatformUtil.isWindows()) {
				String pName = "adb.exe";
				// wmic prints each process's executable path followed by its handle; the output is
				// read as GBK and lowercased before matching.
				Process process = Runtime.getRuntime().exec(
						"wmic process where caption='" + pName + "' get executablePath,handle");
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
					if (line.contains(pName)) {
						File adbFile = new File(installPath + "/tools/adbs/" + pName);
						String adbFilePath = adbFile.getAbsolutePath();
						adbFilePath = adbFilePath.toLowerCase();

						// For "c:\x\tools\adbs\adb.exe   5120", removing the path and trimming
						// leaves "5120", which Taskkill ends forcibly.
						if (line.startsWith(adbFilePath)) {

							line = line.replace(adbFilePath, "");
							line = line.trim();
							Runtime.getRuntime().exec("Taskkill /pid " + line + " /F");
							continue;

						} else {
							adbFile = new File(LauncherTools.ADB_PATH_31);
							adbFilePath = adbFile.getAbsolutePath();
							adbFilePath = adbFilePath.toLowerCase();
							if (line.startsWith(adbFilePath)) {
								line = line.replace(adbFilePath, "");
								line = line.trim();
								Runtime.getRuntime().exec("Taskkill /pid " + line + " /F");
							}
						}
					}
				}
				in.close();
				process.destroy();
			} else if (PlatformUtil.isMac()) {
				List<String> pidCMDS = new ArrayList<String>();
				pidCMDS.add("sh");
				pidCMDS.add("-c");
				pidCMDS.add("ps aux | grep adb | awk '{print $2}'");
				ProcessBuilder pidPB = new ProcessBuilder(pidCMDS);
				final Process pidProcess = pidPB.start();
				pidProcess.getOutputStream().flush();
				pidProcess.getOutputStream().close();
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
	 * Uses lsof to read the process's working directory and kills it with -9 only when that path,
	 * lowercased, contains the app bundle name checked here.
	 */
	public void processPID(String pid) throws Exception {
		List<String> pathCMDS = new ArrayList<String>();
		pathCMDS.add("sh");
		pathCMDS.add("-c");
		pathCMDS.add("lsof -p " + pid + " | awk '$4 == \"cwd\" { print $9 }'");
		ProcessBuilder pathPB = new ProcessBuilder(pathCMDS);
		final Process pathProcess = pathPB.start();
		pathProcess.getOutputStream().flush();
		pathProcess.getOutputStream().close();
		Scanner pathIN = new Scanner(pathProcess.getInputStream());
		while (pathIN.hasNextLine()) {
			String line = pathIN.nextLine();
			if (StringUtil.isBlank(line)) {
				continue;
			}
			line = line.toLowerCase();
			if (line.contains("hbuilderx.app")) {
				Runtime.getRuntime().exec("kill -9 " + pid);
			}
		}
		pathIN.close();
		pathProcess.destroy();
	}

	/**
	 * Finds a "ps" line whose last space-separated field equals the app id and returns its second
	 * non-empty field. For "u0_a12  4567  300 ... io.x" that is "4567". The last matching line
	 * wins, and there is null when none matches.
	 */
	public String getProcessID(final Apps app) throws OperateException {
		final PrimitiveValue<String> processId = new PrimitiveValue<String>(null);
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws BreakException {
				if (line.indexOf(app.getId()) > -1) {
					String[] strArr = line.split(" ");
					if (app.getId().equals(strArr[strArr.length - 1])) {
						int index = 0;
						for (String str : strArr) {
							if (StringUtil.isNotEmpty(str)) {
								if (index == 1) {
									processId.setValue(str);
								}
								index++;
							}
						}
					}
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "ps");
		return processId.getValue();
	}

	@Override
	public void addLauncherListener(IMobileListener listener) {
		launcherListener = listener;
	}

	@Override
	public List<Mobile> getMachineList() {
		final List<Mobile> mobileList = new ArrayList<Mobile>();
		try {
			checkAdb();
			final boolean[] needReRun = { false };
			String url = "127.0.0.1:" + LauncherCore.ANDROID_SIM_PORT;
			executeADBCommand(new IConsoleLineReader() {
				@Override
				public boolean readLine(String line) throws BreakException {
					if (StringUtil.isNotBlank(line) && line.contains("out of date")) {
						LauncherTools.setAdbPath(LauncherTools.ADB_PATH_31);
						needReRun[0] = true;
					}
					return false;
				}
			}, "connect", url);
			if (needReRun[0]) {
				executeADBCommand(new IConsoleLineReader() {
					@Override
					public boolean readLine(String line) throws BreakException {

						return false;

					}
				}, "connect", url);
			}
			needReRun[0] = false;
			// The header line is skipped; every other non-blank line is handed to
			// processMobileMessage, which ignores lines without a tab.
			executeADBCommand(new IConsoleLineReader() {
				@Override
				public boolean readLine(String line) throws BreakException {
					if (StringUtil.isNotBlank(line)) {
						if (line.contains("out of date")) {
							LauncherTools.setAdbPath(LauncherTools.ADB_PATH_31);
							needReRun[0] = true;
						}
						if (line.contains("List of devices attached")) {
							return false;
						}
						processMobileMessage(mobileList, line);
					}
					return false;
				}
			}, "devices");
			if (needReRun[0]) {
				executeADBCommand(new IConsoleLineReader() {
					@Override
					public boolean readLine(String line) throws BreakException {
						if (StringUtil.isNotBlank(line)) {
							if (line.contains("List of devices attached")) {
								return false;
							}
							processMobileMessage(mobileList, line);
						}
						return false;
					}
				}, "devices");
			}
		} catch (OperateException e1) {
			// ignore
			e1.printStackTrace();
		}
		return mobileList;
	}

	private String getIcon() {
		return "/icons/android.png";
	}

	public IProgressMonitor getMonitor() {
		return monitor;
	}

	public void setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	private Apps currentApp = null;

	/**
	 * Builds the Apps to install and launch, and stores it in currentApp for setSDcardDir. A
	 * custom package takes its package name from the decoded AndroidManifest.xml. Its app id and
	 * version come from www/manifest.json inside the zip. The two compiled project types and
	 * ordinary projects use fixed base packages. A bad custom package prints a hint and gives
	 * null.
	 */
	@Override
	public Apps getTestApp(Project project) {
		if (DefaultMobileManager.isCustom()) {
			try {
				File packageFile = DefaultMobileManager.getCustomPackageFile();
				ZipFile zipfile = new ZipFile(packageFile);
				try {
					String packageName = null;
					String appid = null;
					String version = null;
					String androidManifestFileName = "AndroidManifest.xml";
					File file = LauncherTools.getFileByEntryName(androidManifestFileName, zipfile);
					packageName = getPackageName(file);
					ZipEntry entry = LauncherTools.getZipEntry(zipfile, "",
							"/www/manifest.json");
					if (entry == null) {
						throw new OperateException(
								"无法识别的自定义基座包，可从菜单：运行-真机运行-设置自定义调试基座 进行制作", true, true);
					}
					InputStream input = zipfile.getInputStream(entry);
					String content = IOUtil.read(input);
					JsonElement jsonElement = new JsonParser().parse(content);
					JsonObject manifestJson = jsonElement.getAsJsonObject();
					appid = manifestJson.get("id").getAsString();
					version = manifestJson.get("version").getAsJsonObject().get("name").getAsString();
					String innerVer = LauncherTools.getBaseInnerVersion(zipfile,
									"assets/data/dcloud_control.xml");
					currentApp = new Apps(packageName, "io.dcloud.PandoraEntry", appid, project,
							packageFile.getAbsolutePath(), version, innerVer);
					// A marker file next to the package whose whole content is "forceInstall"
					// forces reinstalling. If it cannot be read, the status stays "installed".
					File ins = new File(packageFile.getParentFile(), ".roid.ins");
					String status = "installed";
					try {
						status = FileUtils.readFileToString(ins);
					} catch (Exception e) {
						e.printStackTrace();
					}
					currentApp.setForceInstall("forceInstall".equals(status));
					currentApp.setCustomPackage(true);
					return currentApp;
				} catch (Exception e) {
					println("无法识别的自定义基座包，可从菜单：运行-真机运行-设置自定义调试基座 进行制作",
							new OperateException(null));
					e.printStackTrace();
					return null;
				} finally {
					zipfile.close();
				}
			} catch (Throwable e) {
				e.printStackTrace();
				return null;
			}

		} else if (project.isQuickApp() || project.isUniApp()) {

			currentApp = new Apps("io.dcloud.hbuilderx",
					"io.dcloud.qapp.QuickAppBaseActivity",
					project.getAppid(),
					project, LauncherTools.QUICKAPP_BASE,
					LauncherTools.QUICKAPP_BASE_VERSION, "");
			return currentApp;
		} else {
			currentApp = new Apps("io.dcloud.HBuilder",
					"io.dcloud.PandoraEntry",
					"HBuilder", project, LauncherTools.ANDROID_BASE, LauncherTools.ANDROID_BASE_VERSION,LauncherTools.ANDROID_BASE_INNER_VERSION);
			return currentApp;
		}

	}

	IJobRunnable jobRunnable;

	/**
	 * Runs the manifest decoding jar with the bundled JRE, or "java" from the PATH when that is
	 * missing. It returns the first package="..." value found in the output, trimmed. For
	 * package="com.a.b" that gives "com.a.b", and null when no line matches.
	 */
	public String getPackageName(File file) throws IOException {
		String installDir = LanguageServer.installDir;
		String javaPath = "";
		if (PlatformUtil.isWindows()) {
			javaPath = installDir + "/plugins/jre/bin/java.exe";
		} else {
			javaPath = installDir + "/plugins/jre/Contents/Home/bin/java";
		}
		File jfile = new File(javaPath);

		if (!jfile.exists()) {
			javaPath = "java";
		}
		pb.command(javaPath, "-jar", LauncherTools.ANDROID_MANIFEST_TRANCE_TOOL,
				file.getAbsolutePath());
		pb.redirectErrorStream(true);
		BufferedReader reader = null;
		Process process = null;
		InputStream is = null;
		try {
			process = pb.start();
			process.getOutputStream().flush();
			process.getOutputStream().close();
			is = process.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			String reg = "package[\\s]*=[\\s]*[\"|']([^\"]*)[\"|']";
			while ((line = reader.readLine()) != null) {
				if (StringUtil.isNotBlank(line)) {
					String[] values = RegularUtils.matchs(reg, line);
					if (values != null && values.length > 0) {
						return values[0].trim();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			close(reader, process, is);
		}
		return null;
	}

	@Override
	public void setProgressMonitor(IProgressMonitor progressMonitor) {
		this.monitor = progressMonitor;
	}

	/**
	 * Mutable holder that lets an anonymous reader pass a value back to its enclosing method.
	 */
	class PrimitiveValue<T> {
		private T value = null;

		public PrimitiveValue(T defaultValue) {
			this.value = defaultValue;
		}

		public T getValue() {
			return value;
		}

		public void setValue(T value) {
			this.value = value;
		}

	}

	/**
	 * Thrown by a line reader to end an adb run; isStop decides whether executeADBCommand rethrows
	 * it as an OperateException or returns quietly.
	 */
	class BreakException extends Exception {

		private static final long serialVersionUID = -2226804927530088129L;
		private boolean stop = false;

		public BreakException() {
		}

		public BreakException(String message, boolean isStop) {
			super(message);
			stop = isStop;
		}

		public boolean isStop() {
			return stop;
		}

		public void setStop(boolean stop) {
			this.stop = stop;
		}
	}

	/**
	 * Gets each filtered output line; the value returned for the last line becomes
	 * executeADBCommand's result.
	 */
	interface IConsoleLineReader {
		boolean readLine(String line) throws BreakException, OperateException;
	}

	/**
	 * Removes the file or folder at the relative path under the resource root, then sends a reload
	 * that names the files that reference it.
	 */
	@Override
	public void deleteResource(Apps app, String resourceRefPath, String targetPath)
			throws OperateException {
		final String wwwroot = getWWWROOTDir(app);
		if (targetPath.startsWith("/")) {
			targetPath = targetPath.substring(1);
		}
		executeADBCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) {
				if (line.indexOf("failed") > -1) {
					println(line, new OperateException(line, true));
				} else {
					println(line, null);
				}
				return false;
			}
		}, "-s", targetMobile.getName(), "shell", "rm", "-r", wwwroot + targetPath);
		sendFlushCommand(app, resourceRefPath, targetPath);
	}

	/**
	 * Collects the files that reference resourcePath and passes them on; a blank path gives no
	 * references, so only targetPath is reloaded.
	 */
	public void sendFlushCommand(Apps app, String resourcePath, String targetPath)
			throws OperateException {
		Set<String> refrences = null;
		if (StringUtil.isNotBlank(resourcePath)) {
			refrences = HMobileDeviceLauncher.getFileReference(app.getProject(), resourcePath);
		}
		sendFlushCommand(app, targetPath, refrences);
	}

	/**
	 * Reloads the referencing files joined by '|' when there are any, or otherwise targetPath
	 * itself; for example references a.js and b.js give "snc:update a.js|b.js".
	 */
	public void sendFlushCommand(Apps app, String targetPath, Set<String> refrences)
			throws OperateException {
		if (refrences != null && !refrences.isEmpty()) {
			StringBuffer sb = new StringBuffer();
			for (String refrence : refrences) {
				sb.append(refrence);
				sb.append("|");
			}
			if (StringUtil.isNotBlank(sb.toString())) {
				targetPath = sb.toString();
				if (targetPath.endsWith("|")) {
					targetPath = targetPath.substring(0, targetPath.length() - 1);
				}
				if (targetPath.startsWith("|")) {
					targetPath = targetPath.substring(1);
				}
			}
		}
		sendFlushCommand(MessageFormat.format(UPDATE_SINGLE_FILE_PATTERN, targetPath), true, app);
	}

	/**
	 * Builds the device folder the app loads from. With sdcard "/sdcard", id "io.x" and appid "A",
	 * ordinary projects get "/sdcard/Android/data/io.x/apps/A/www/", and the two compiled types
	 * get ".../quickApps/A/".
	 */
	public String getWWWROOTDir(Apps app) {
		if (app.getProject().isQuickApp() || app.getProject().isUniApp()) {
			System.out.println(getSdcardDir() + "/Android/data/" + app.getId() + "/quickApps/"
					+ app.getAppid() + "/");
			return getSdcardDir() + "/Android/data/" + app.getId() + "/quickApps/"
					+ app.getAppid() + "/";
		}
		return getSdcardDir() + "/Android/data/" + app.getId() + "/apps/" + app.getAppid() + "/www/";
	}

	public void setJobRunnable(IJobRunnable jobRunnable) {
		this.jobRunnable = jobRunnable;
	}

	/**
	 * Takes the serial from the first tab field, needing at least two fields. It adds a Mobile
	 * with it, then fills model, versions and brand from the device itself.
	 */
	public void processMobileMessage(List<Mobile> mobileList, String line) {
		String mModel = "";
		String sNO = "";
		String[] values = RegularUtils.matchs(AndroidLauncher.modelReg, line);
		if (values != null && values.length > 0) {
			mModel = values[0].trim();
		}
		String[] results = line.split("\t");
		if (results != null && results.length > 1) {
			sNO = results[0];
		}
		if (StringUtil.isNotEmpty(sNO)) {
			final Mobile mobile = new Mobile(sNO, getIcon());
			mobile.setPlatform(Platform.ANDROID);
			mobile.setUuid(sNO);
			mobileList.add(mobile);
			getMobileModelBySerialNum(sNO, mModel, mobile);
		}
	}

	/**
	 * Reads build.prop through one shell command and sets model, build number, OS release and
	 * brand from matching keys. The model falls back to mModel when the key has no value. getprop
	 * then overrides the OS release.
	 */
	private void getMobileModelBySerialNum(String serialNum, final String mModel,
			final Mobile mobile) {
		try {
			executeADBCommand(new IConsoleLineReader() {
				@Override
				public boolean readLine(String line) throws BreakException {
					if (StringUtil.isBlank(line)) {
						return false;
					}
					line = line.trim();
					if (line.startsWith("ro.product.model")) {
						String model = getArrayValue(line);
						mobile.setModel(StringUtil.isNotBlank(model) ? model : mModel);
					}
					if (line.startsWith("ro.build.version.incremental")) {
						String version = getArrayValue(line);
						mobile.setVersion(version);
					}
					if (line.startsWith("ro.build.version.release")) {
						String osVersion = getArrayValue(line);
						mobile.setOSVersion(osVersion);
					}
					if (line.startsWith("ro.product.brand")) {
						String brand = getArrayValue(line);
						mobile.setBrand(brand);
					}
					return false;
				}

			}, "-s", serialNum, "shell",
					"cat /system/build.prop | grep -E 'product|ro.build.version.release|ro.build.version.incremental'");
			executeADBCommand(new IConsoleLineReader() {
				@Override
				public boolean readLine(String line) throws BreakException {
					if (StringUtil.isBlank(line)) {
						return false;
					}
					line = line.trim();
					mobile.setOSVersion(line);
					return false;
				}

			}, "-s", serialNum, "shell", "getprop", "ro.build.version.release");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gives the value of "key=value" only when there is exactly one '='; "ro.product.model=Pixel"
	 * gives "Pixel", and "a=b=c" or a line without '=' gives null.
	 */
	private String getArrayValue(String line) {
		String[] ss = line.split("=");
		if (ss.length != 2) {
			return null;
		}
		return ss[1];
	}

	public void processAppStreamJSonLine(Project project, String line) {

	}

	/**
	 * Pulls a device file into the auto-transfer folder as appid plus the file's extension. If
	 * nothing arrives, it retries with the path moved under the current sdcard root from "Android"
	 * onward. For example, "/storage/x/Android/data/a.apk" becomes "<sdcard>/Android/data/a.apk".
	 * A blank path gives null.
	 */
	public File pullUpdateFile(IAutoTransfor at, String filePath, String appid)
			throws OperateException {
		String path = at.getFileDir();
		File file = new File(path);
		if (!file.exists() || !file.isDirectory()) {
			file.mkdirs();
		}
		if (StringUtil.isNotBlank(filePath)) {
			int index = filePath.lastIndexOf(".");
			String extend = filePath.substring(index);
			file = new File(file, appid + extend);

			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws BreakException, OperateException {
					return false;
				}
			}, "pull", filePath, file.getAbsolutePath());
			if (file == null || !file.exists()) {
				String sdcardDir = getSdcardDir() + "/";
				filePath = sdcardDir + filePath.substring(filePath.indexOf("Android"));
				executeADBCommand(new IConsoleLineReader() {

					@Override
					public boolean readLine(String line) throws BreakException, OperateException {
						return false;
					}
				}, "pull", filePath, file.getAbsolutePath());
			}
		} else {
			file = null;
		}
		return file;
	}

	public boolean isNeedWarnCache() {
		return isNeedWarnCache;
	}

	private boolean isNeedWarnCache;

	@Override
	public void setNeedWarnCache(boolean needWarn) {
		this.isNeedWarnCache = needWarn;
	}

	/**
	 * Pings each address three times from the device. An address with a reply line ("bytes from"
	 * plus "ms") is stored in LauncherRequest.NATIVE_IP. Every address is tried, so the last
	 * reachable one wins, and with none reachable the earlier stored value is returned.
	 */
	@Override
	public String testIp(List<String> ips) throws OperateException {
		for (final String ip : ips) {
			println("正在检查当前设备是否可以通过网络连接" + ip, null);
			executeADBCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws BreakException, OperateException {
					System.out.println(line);
					if (!StringUtil.isBlank(line) && line.indexOf("bytes from") > 0
							&& line.indexOf("ms") > 0) {
						LauncherRequest.NATIVE_IP = ip;
						return true;
					} else if(isExited()){
						throw new BreakException();
					}
					return false;
				}
			}, "-s", targetMobile.getName(), "shell", "ping", "-c", "3", ip);
		}

		return LauncherRequest.NATIVE_IP;
	}

	/**
	 * Starts the app in debug mode against the proxy and opens the debug perspective only when the
	 * start was detected.
	 */
	@Override
	public void debugApplication(final Apps app, String proxyip) throws OperateException {
		setTaskName("正在启动调试应用...");
		boolean isStarted = debugHBuilderApp(app, true, proxyip);
		if (isStarted) {
			HMobileDeviceLauncher.openPerspective();
		}

	}

	/**
	 * Same as sendFlushCommand with references, but errors are printed instead of thrown.
	 */
	@Override
	public void wirteRefreshFile(Apps app, String targetPath, Set<String> refrences)
			throws OperateException {
		try {
			sendFlushCommand(app, targetPath, refrences);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
