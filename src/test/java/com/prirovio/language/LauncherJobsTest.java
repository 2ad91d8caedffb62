/*
 * Exercises the launcher services end to end against an adb executable copied from the
 * installation, whose emulated device keeps its files, state.json, logcat input and command log in
 * a temp folder that the tests read and write directly. startServer builds the base packages if
 * needed, starts the shared TestServer, lays out two sample projects and waits until device
 * listening reports the phone. Each test then calls services through execute, which wraps every
 * body around the target device fields. Console output is checked by taking a mark (the count of
 * requests the host has received so far) before an action and joining the console/println messages
 * that arrive after it. All tests share one device folder, and waitFor polls asynchronous effects
 * for up to 20 seconds.
 */
package com.prirovio.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.launcher.core.ILauncher;
import com.prirovio.thrift.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The launcher jobs against the stand-in adb, playing its device from a folder of its own.
 */
public class LauncherJobsTest {

	/**
	 * Prefix, inside the device folder, under which each package keeps its app data; a package
	 * name and apps/<app>/www/ are appended to reach the pushed project files.
	 */
	private static final String SDCARD = "fs/sdcard/Android/data/";
	/**
	 * device is the folder beside the copied adb that holds the emulated device; plain is an App
	 * project with a manifest and index.html; uni is a uni-app project whose compiled output sits
	 * in out/.
	 */
	private static File device, plain, uni;
	/**
	 * JSON fields without braces naming the emulator, platform and adb path; execute splices them
	 * in first, so any fields appended after them must begin with a comma.
	 */
	private static String target;

	@BeforeClass
	public static void startServer() throws Exception {
		File base = new File(TestServer.INSTALL_DIR, "plugins/launcher/base");
		// The packages are built only when android_base.apk is absent, and waitFor blocks until
		// make-packages has finished, so the server never starts without its base package.
		if (!new File(base, "android_base.apk").exists()) {
			new ProcessBuilder(new File(base, "make-packages").getPath()).inheritIO().start().waitFor();
		}
		TestServer.start();
		// The adb is copied into a fresh temp directory and made executable, so the device folder
		// beside it starts empty for each JVM run.
		File dir = Files.createTempDirectory("adb").toFile();
		File adb = new File(dir, "adb");
		Files.copy(new File(TestServer.INSTALL_DIR, "plugins/launcher/tools/adbs/adb").toPath(), adb.toPath());
		adb.setExecutable(true);
		device = new File(dir, "device");
		target = "\"uuid\":\"emulator-5554\",\"platform\":\"android\",\"adbPath\":\"" + adb + "\"";
		plain = new File(dir, "plain");
		write(plain, "manifest.json", "{\"name\":\"HelloPlain\",\"id\":\"H5\",\"version\":{\"name\":\"1.0\"},\"plus\":{}}");
		write(plain, "index.html", "<html><head><title>Hello</title></head></html>");
		uni = new File(dir, "uni");
		write(uni, "manifest.json", "{}");
		write(uni, "static/a.txt", "a");
		// The compiled manifest carries the appid __UNI__A1, the same appid that uniProject sends
		// and that the debug test later finds under quickApps.
		write(uni, "out/manifest.json", "{\"id\":\"__UNI__A1\",\"plus\":{}}");
		write(uni, "out/app-service.js", "service()");
		write(uni, "out/app-view.js", "view()");
		// Listening is started once for the whole class; detection is asynchronous, so the list is
		// polled until the emulator's model appears in it.
		execute("launcher/startListeningDevice", "");
		waitFor(() -> execute("launcher/getMobileList", "").contains("SDK Phone"));
	}

	@Test
	public void baseVersionComesFromVersionTxt() throws Exception {
		// Gson parses the answer into a Map, so the comparison ignores key order; both platforms
		// are expected to report 3.1.0.
		assertEquals(Map.of("android", "3.1.0", "ios", "3.1.0"),
				new Gson().fromJson(execute("launcher/getBaseVersion", ""), Map.class));
	}

	@Test
	public void unpluggedDeviceLeavesTheListAndCannotRun() throws Exception {
		// Takes the first entry of the list and joins uuid, model, OS version and needBindingKey
		// with spaces, so one comparison checks all four.
		JsonObject mobile = JsonParser.parseString(execute("launcher/getMobileList", "")).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("emulator-5554 SDK Phone 7.1.2 true", mobile.get("uuid").getAsString() + " " + mobile.get("model").getAsString()
				+ " " + mobile.get("OSVersion").getAsString() + " " + mobile.get("needBindingKey").getAsBoolean());
		// An "unplugged" file in the device folder makes the device disappear; the finally block
		// deletes it and waits for the phone to return, so later tests still find a device.
		File unplugged = new File(device, "unplugged");
		unplugged.createNewFile();
		try {
			waitFor(() -> execute("launcher/getMobileList", "").equals("[]"));
			// The mark is taken before the launch, so the equality holds only if the run prints
			// exactly the console error and the exit line, with nothing in between.
			int mark = mark();
			execute("launcher/setLaunchId", "");
			execute("launcher/runDevice", ",\"projectPath\":\"" + plain + "\"");
			waitFor(() -> console(mark).equals("CONSOLE_ERROR:此设备已断开连接，请确认\nEXIT PROCESS FROM JAVA"));
		} finally {
			unplugged.delete();
			waitFor(() -> execute("launcher/getMobileList", "").contains("SDK Phone"));
		}
	}

	@Test
	public void runReplacesAnOlderBasePushesTheProjectAndForwardsItsLog() throws Exception {
		// Seeds the device with base version 1.0.0, older than the installation's, so the run has
		// to uninstall it before installing the new base.
		write(device, "state.json", "{\"packages\":{\"io.dcloud.HBuilder\":\"1.0.0\"},\"running\":{},\"nextPid\":4321}");
		ILauncher.sourceMap.put("index.js.map", "{\"version\":3,\"sources\":[\"src/index.ts\"],\"names\":[],\"mappings\":\"AAEA\"}");
		int mark = run("launcher/runDevice", plain, "App");
		// The run reports in the console that it is removing the old base version.
		assertTrue(console(mark).contains("检测到HBuilder调试基座有更新,正在删除旧版本..."));
		// After reinstalling, the package holds the installation's base version, and the launched
		// component names the PandoraEntry activity; state returns JSON, hence the quoted strings.
		assertEquals("\"3.1.0\"", state("packages", "io.dcloud.HBuilder"));
		assertEquals("\"io.dcloud.HBuilder/io.dcloud.PandoraEntry\"", state("running", "io.dcloud.HBuilder", "component"));
		String www = SDCARD + "io.dcloud.HBuilder/apps/HBuilder/www/";
		// index.html is pushed unchanged, while the pushed manifest gains ramcachemode set to
		// debugdisable.
		assertEquals(read(plain, "index.html"), read(device, www + "index.html"));
		assertTrue(read(device, www + "manifest.json").contains("\"ramcachemode\":\"debugdisable\""));
		// Writing logcat.txt feeds the device log: the [LOG] line arrives as plain text, and each
		// [ERROR] line arrives with the CONSOLE_ERROR prefix and its index.js:1 position rewritten
		// to src/index.ts:3.
		write(device, "logcat.txt", "[LOG] ready\n[ERROR] boom at index.js:1\n[ERROR] boom at f (index.js:1:1)\n");
		waitFor(() -> console(mark).endsWith("\n ready\nCONSOLE_ERROR: boom at src/index.ts:3\nCONSOLE_ERROR: boom at f (src/index.ts:3"));
		// Stops the app so the next test finds the device idle.
		execute("launcher/stopDevice", "");
	}

	@Test
	public void changedFilesArePushedAndTheAppRefreshedOrRestarted() throws Exception {
		String www = SDCARD + "io.dcloud.HBuilder/apps/HBuilder/www/";
		run("launcher/runDevice", uni, "UniApp_Vue");
		// Both compiled files change, but only app-service.js is listed in changeFiles, so
		// app-view.js on the device must keep its old content.
		write(uni, "out/app-service.js", "service(2)");
		write(uni, "out/app-view.js", "view(2)");
		execute("launcher/pushResources", uniProject("UniApp_Vue") + ",\"changeFiles\":[\"app-service.js\"]");
		assertEquals("service(2) view()", read(device, www + "app-service.js") + " " + read(device, www + "app-view.js"));
		// The body deliberately lacks its closing brace and ends at the canPush key; the two calls
		// below complete it with false} and true}.
		String change = "{\"projectPath\":\"" + uni + "\",\"projectNatureId\":\"UniApp_Vue\",\"files\":[\"" + new File(uni, "static/a.txt") + "\"],\"canPush\":";
		TestServer.execute("project/filechanged", change + "false}");
		// With canPush false, the changed static file is not copied to the device.
		assertFalse(new File(device, www + "static/a.txt").exists());
		TestServer.execute("project/filechanged", change + "true}");
		execute("launcher/restartApp", "");
		// The static file keeps its static/ path on the device, while the compiled files land at
		// the www root.
		assertEquals("a", read(device, www + "static/a.txt"));
		// commands.log records the device-side commands in order: one update for each pushed file,
		// then a single restart script.
		waitFor(() -> new File(device, "commands.log").exists()
				&& read(device, "commands.log").endsWith("snc:update app-service.js\nsnc:update static/a.txt\nsnc:script restart\n"));
		execute("launcher/stopDevice", "");
	}

	@Test
	public void styleSourcesReachTheDeviceCompiled() throws Exception {
		// Skips the test when the npm compilers are not installed, instead of failing.
		Assume.assumeTrue("npm less and sass are missing: run npm install in stubs/install/plugins/style-compilers",
				new File(TestServer.INSTALL_DIR, "plugins/style-compilers/node_modules/sass").exists());
		// The styled project is a copy of plain placed beside it, so it shares index.html and the
		// manifest.
		File app = new File(plain.getParentFile(), "styled");
		FileUtils.copyDirectory(plain, app);
		write(app, "css/theme.less", "@c: #123;\nbody { color: @c; }");
		// _vars.scss is a partial that site.scss pulls in with @use "vars"; it yields no css of
		// its own, so the listing below holds only site and theme.
		write(app, "css/_vars.scss", "$c: red;");
		write(app, "css/site.scss", "@use \"vars\";\na { color: vars.$c; }");
		// bad.less does not parse; the run still syncs the other files and reports the failure as
		// a console error starting with css/bad.less:1:.
		write(app, "css/bad.less", "a {");
		int mark = run("launcher/runDevice", app, "App");
		String css = SDCARD + "io.dcloud.HBuilder/apps/HBuilder/www/css/";
		// Waits for the console message that marks the end of file syncing before listing the css
		// folder.
		waitFor(() -> console(mark).contains("同步手机端程序文件完成"));
		// The sorted listing shows that only compiled css files and their maps reach the device;
		// the .less and .scss sources do not.
		assertEquals("[site.css, site.css.map, theme.css, theme.css.map]", new TreeSet<>(Arrays.asList(new File(device, css).list())).toString());
		assertTrue(read(device, css + "theme.css").startsWith("body {\n  color: #123;\n}"));
		assertTrue(read(device, css + "site.css").startsWith("a {\n  color: red;\n}"));
		assertTrue(console(mark).contains("CONSOLE_ERROR:css/bad.less:1:"));
		// A filechanged event for theme.less recompiles and pushes it before the call returns,
		// which is why the assertion needs no waitFor.
		write(app, "css/theme.less", "body { color: blue; }");
		TestServer.execute("project/filechanged", "{\"projectPath\":\"" + app + "\",\"projectNatureId\":\"App\",\"files\":[\""
				+ new File(app, "css/theme.less") + "\"]}");
		assertTrue(read(device, css + "theme.css").startsWith("body {\n  color: blue;\n}"));
		execute("launcher/stopDevice", "");
	}

	@Test
	public void debugStartsWithTheProxyAndNvueDebugRestarts() throws Exception {
		run("launcher/debugDevice", uni, "UniApp");
		assertEquals("{\"appid\":\"__UNI__A1\",\"reload\":\"true\",\"needUpdateApp\":\"false\",\"sDebugServerConnectable\":\"true\","
				+ "\"sRemoteDebugProxyUrl\":\"ws://10.0.0.2:9500/debugProxy/native\"}", state("running", "io.dcloud.hbuilderx", "extras"));
		// weexDebug writes __nvue_debug__ into the app's quickApps folder, joining ips with a
		// comma and storing the port as a number.
		execute("launcher/weexDebug", uniProject("UniApp") + ",\"proxyIp\":\"10.0.0.2\",\"proxyPort\":\"8090\",\"proxyChannelId\":\"c1\",\"ips\":[\"10.0.0.2\",\"10.0.0.3\"]");
		assertEquals("{\"ip\":\"10.0.0.2,10.0.0.3\",\"port\":8090,\"channelId\":\"c1\"}",
				read(device, SDCARD + "io.dcloud.hbuilderx/quickApps/__UNI__A1/__nvue_debug__"));
		// The nvue restart leaves the extras without the debug-server and proxy entries.
		assertEquals("{\"appid\":\"__UNI__A1\",\"needUpdateApp\":\"false\",\"reload\":\"true\"}", state("running", "io.dcloud.hbuilderx", "extras"));
		execute("launcher/stopDevice", "");
	}

	@Test
	public void testIPAnswersTheAddressTheDeviceReaches() throws Exception {
		execute("launcher/setLaunchId", "");
		// testIP answers with an entry from ips that the device reaches, or with an empty
		// native_ip when it reaches none of them.
		assertEquals("{\"native_ip\":\"\"}", execute("launcher/testIP", ",\"ips\":[\"203.0.113.9\"]"));
		assertEquals("{\"native_ip\":\"127.0.0.1\"}", execute("launcher/testIP", ",\"ips\":[\"127.0.0.1\",\"203.0.113.9\"]"));
	}

	@Test
	public void remoteDebugObjectsAreThePagesOfTheRunningApp() throws Exception {
		// The app is marked as running with pid 4400 directly in state.json, so no launch is
		// needed; its www folder then gets plain's files.
		write(device, "state.json", "{\"packages\":{\"io.dcloud.HBuilder\":\"3.1.0\"},\"running\":{\"io.dcloud.HBuilder\":{\"pid\":4400,\"extras\":{}}},\"nextPid\":4401}");
		String www = SDCARD + "io.dcloud.HBuilder/apps/HBuilder/www/";
		write(device, www + "index.html", read(plain, "index.html"));
		write(device, www + "manifest.json", read(plain, "manifest.json"));
		JsonObject ui = JsonParser.parseString(execute("launcher/getRemoteDebugObject", "")).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("emulator-5554", ui.getAsJsonObject("mobile").get("uuid").getAsString());
		// Remote debug objects are grouped under webview_devtools_remote_ followed by the app's
		// pid (4400 here); the page title comes from the HTML title and appName from the manifest
		// name.
		JsonObject page = ui.getAsJsonObject("remoteDebugObjects").getAsJsonArray("webview_devtools_remote_4400").get(0).getAsJsonObject();
		assertEquals("Hello index.html HelloPlain", page.get("title").getAsString() + " " + page.get("filePath").getAsString() + " "
				+ page.get("appName").getAsString());
		// The debugger URL points at a local forwarded port followed by page 1.
		assertTrue(page.get("webSocketDebuggerUrl").getAsString().matches("ws://127.0.0.1:\\d+/devtools/page/1"));
	}

	@Test
	public void stopClosesTheConsoleOnceAndEndsTheLogcat() throws Exception {
		int mark = run("launcher/runDevice", plain, "App");
		// The logcats folder holds one entry for each running logcat, so the log is known to be
		// followed before the stop.
		waitFor(() -> logcats() > 0);
		execute("launcher/stopDevice", "");
		// Stopping ends the logcat, removes the device's launcher and leaves the status reported
		// as STOPED.
		waitFor(() -> logcats() == 0);
		assertFalse(LanguageServer.launchers.containsKey("emulator-5554"));
		assertTrue(execute("launcher/getMobileList", "").contains("\"status\":\"STOPED\""));
		// The second stop must not print another exit line; the sleep gives a late message time to
		// arrive before the endsWith check.
		execute("launcher/stopDevice", "");
		Thread.sleep(500);
		assertTrue(console(mark).endsWith("已启动...\nEXIT PROCESS FROM JAVA"));
	}

	@Test
	public void iosAnswersWithoutAppleLibrariesOnThisSystem() throws Exception {
		// Without the Apple libraries, neither list may contain an iPhone, iPad or iOS simulator
		// entry.
		for (String service : new String[] { "launcher/getMobileList", "launcher/getRemoteDebugObject" }) {
			String answer = execute(service, "");
			assertTrue(answer.contains("\"platform\":\"ANDROID\""));
			assertFalse(answer.matches(".*\"platform\":\"(IPHONE|IPAD|IOS_SIMULATOR)\".*"));
		}
		int mark = mark();
		// A run aimed at an iPhone uuid fails the same way as an unplugged Android device.
		String iphone = ",\"uuid\":\"0000-ios\",\"platform\":\"iPhone\"";
		execute("launcher/setLaunchId", iphone);
		execute("launcher/runDevice", iphone + ",\"projectPath\":\"" + plain + "\"");
		waitFor(() -> console(mark).equals("CONSOLE_ERROR:此设备已断开连接，请确认\nEXIT PROCESS FROM JAVA"));
	}

	/** Runs the project on the device as the IDE does; returns the console mark before it. */
	private static int run(String service, File project, String nature) throws Exception {
		// The mark is taken before setLaunchId, so the returned mark covers everything the launch
		// prints.
		int mark = mark();
		execute("launcher/setLaunchId", "");
		// The uni project sends its appid and compilePath through uniProject; any other project
		// sends only its path and nature, and every run adds the proxyinfo field.
		execute(service, (project == uni ? uniProject(nature) : ",\"projectPath\":\"" + project + "\",\"projectNatureId\":\"" + nature + "\"")
				+ ",\"proxyinfo\":\"10.0.0.2:9500\"");
		return mark;
	}

	private static String uniProject(String nature) {
		// compilePath points at out/, the folder compiled files are pushed from, so
		// out/app-service.js lands at the www root.
		return ",\"projectPath\":\"" + uni + "\",\"projectNatureId\":\"" + nature + "\",\"appid\":\"__UNI__A1\",\"compilePath\":\"" + new File(uni, "out") + "\"";
	}

	private static String execute(String service, String fields) throws Exception {
		// Adds the braces around the target fields and the extra fields; the Response is reduced
		// to its JSON body.
		return TestServer.execute(service, "{" + target + fields + "}").jsonBody;
	}

	private static int mark() {
		// The size is read under the host's monitor, the same lock console holds while reading the
		// list.
		synchronized (TestServer.host) {
			return TestServer.host.received.size();
		}
	}

	/** The console lines the host got since the mark. */
	private static String console(int mark) {
		synchronized (TestServer.host) {
			// Takes the requests received since the mark, keeps only console/println calls and
			// joins their messages with newlines, so a single message has no trailing newline.
			return TestServer.host.received.subList(mark, TestServer.host.received.size()).stream()
					.filter(r -> r.serviceName.equals("console/println")).map(LauncherJobsTest::message).collect(Collectors.joining("\n"));
		}
	}

	private static String message(Request request) {
		return JsonParser.parseString(request.jsonBody).getAsJsonObject().get("message").getAsString();
	}

	/** A value of the device's state.json, as JSON. */
	private static String state(String... keys) throws Exception {
		// Descends one key at a time from the root; toString returns JSON, so a string value keeps
		// its quotes, as in "\"3.1.0\"".
		JsonElement e = JsonParser.parseString(read(device, "state.json"));
		for (String key : keys) {
			e = e.getAsJsonObject().get(key);
		}
		return e.toString();
	}

	/** The number of logcats running on the device. */
	private static int logcats() {
		String[] pids = new File(device, "logcats").list();
		// list() returns null when the logcats folder does not exist, which counts as zero running
		// logcats.
		return pids == null ? 0 : pids.length;
	}

	private static String read(File dir, String path) throws Exception {
		return FileUtils.readFileToString(new File(dir, path), StandardCharsets.UTF_8);
	}

	private static void write(File dir, String path, String text) throws Exception {
		FileUtils.writeStringToFile(new File(dir, path), text, StandardCharsets.UTF_8);
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		// Checks the condition before the first sleep, then polls every 200 ms and fails with
		// "timed out" once 20 seconds have passed.
		for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(200)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
