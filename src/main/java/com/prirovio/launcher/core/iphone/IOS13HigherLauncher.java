/*
 * Drives an iOS device through the external mdb tool. Each operation builds a small JSON request
 * by string concatenation with buildItem, buildKey, buildValue and buildList. It writes the
 * request to a temporary .req file and runs mdb with -req on it. A non-zero exit becomes an
 * OperateException. Push operations pair a map of local-to-device file paths with at most one
 * control file (an XML refresh list, a uniapp JSON update list, or a .reset file holding the
 * appid), written to a temp file and sent in the same push request. Log watching runs in a
 * background Job whose mdb process is stopped through the cancelToken file that
 * clearApplicationLog creates.
 */
package com.prirovio.launcher.core.iphone;

import com.google.gson.JsonArray;
import com.prirovio.core.utils.IOUtil;
import com.prirovio.core.utils.PlatformUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.LanguageServer;
import com.prirovio.launcher.core.HMobileDeviceLauncher;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.iphone.jna.idevice.IApplicationLogHandler;
import com.prirovio.launcher.core.iphone.jna.idevice.win.WinDeviceLibrary;

import io.dcloud.core.util.CollectionsUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 *  针对IOS 13及以上系统下真机启动器实现类
 *  此类调用mdb工具，将命令写入本地.req文件中，然后指定该.req文件调用mdb工具执行
 */
public class IOS13HigherLauncher extends IPhoneLauncher {

	/**
	 * 取消取日志操作的token文件路径
	 */
	protected String cancelToken;
	
	/**
	 * 根据指定的数据，创建json项数据
	 * @param key json项键名
	 * @param value json项的值 
	 */
	protected String buildItem(String key, String value) {
		// No comma is added here; callers append "," between items. For example,
		// buildItem("method", "remove") gives "method":"remove", and values are inserted exactly
		// as given.
		return buildKey(key) + buildValue(value);
	}

	/**
	 * 生成json列表项
	 * @param values 配置的列表项的列表值
	 */
	protected String buildList(String[] values) {
		// For example, {"a", "b"} gives ["a","b"].
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		
		for (String value : values) {
			sb.append(buildValue(value) + ",");
		}
		
		// The last comma is dropped. An empty array leaves "[" last, giving "[]".
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		sb.append("]");
		return sb.toString();
	}

	/**
	 * json键值项的键名
	 */
	protected String buildKey(String key) {
		return "\"" + key + "\":";
	}

	/**
	 * json键值项的值
	 */
	protected String buildValue(String value) {
		return "\"" + value + "\"";
	}
	
	/**
	 * 根据请求文件内部命令，以文件名和后缀.req的文件数据
	 * @param reqBody 写入.req文件内部的命令
	 * @return 文件实例对象
	 */
	protected File getRequestFile(String reqBody) {
		// The name is java.io.tmpdir concatenated directly with the current milliseconds and
		// ".req"; no separator is inserted.
		String tmpDir = System.getProperty("java.io.tmpdir");
		File tmp;
		try {
			tmp = new File(tmpDir + System.currentTimeMillis() + ".req");
			//Windows 下内容含非 ASCII 字符时按 gbk 写入
			if(PlatformUtil.isWindows() && reqBody.getBytes().length != reqBody.length()){
				FileUtils.writeStringToFile(tmp, reqBody
						, "gbk");
			}else{
				FileUtils.writeStringToFile(tmp, reqBody);
			}
			return tmp;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed write yields null, which executeMDB turns into an OperateException.
		return null;
	}

	@Override
	public void deletePackage(Apps app) throws OperateException {
		// All three directories, the app's www dir, its log dir and the debug path, are removed by
		// one mdb remove request.
		String appDir = WinDeviceLibrary.getWWWDir(app.getAppid());
		String appLogDir = getLogFileDir(app);
		String debugDir = getDebugPath();

		String udid = mobileTarget.getUuid();
		String appid = app.getId();

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(buildItem("method", "remove") + ",");
		sb.append(buildKey("params"));

		sb.append("{");
		sb.append(buildItem("udid", udid) + ",");
		sb.append(buildItem("appid", appid) + ",");
		sb.append(buildKey("files")
				+ buildList(new String[] { appDir, appLogDir,
						debugDir }));
		sb.append("}");

		sb.append("}");
		
		executeMDB(sb.toString());
		
	}

	/**
	 * 使用对应的MDB工具执行对应的mdb插件工具脚本
	 * @param request 执行MDB命令
	 * @return 返回MDB执行后的返回结果
	 */
	protected String executeMDB(String request) throws OperateException {
		File reqFile = getRequestFile(request);
		if (reqFile == null) {
			// reqFile is known to be non-null past this point, which the finally block below
			// relies on.
			throw new OperateException("", true);
		}
		try {
			String reqFilePath = reqFile.getAbsolutePath();
			reqFilePath = reqFilePath.replace('\\', '/');
			// Passing an argument array keeps a path containing spaces as a single argument.
			Process pro = Runtime.getRuntime().exec(new String[]{getMdbFile(),"-req",reqFilePath});
			// Both pipes are drained before waitFor, stderr on its own thread, so mdb never blocks
			// on a full pipe.
			FutureTask<String> error = readError(pro);
			String inputString = IOUtil.read(pro.getInputStream());
			int result = pro.waitFor();
			// Stderr has its line breaks stripped and is compared exactly against three known mdb
			// messages, each mapped to its own message. Any other text is printed and reported as
			// the generic write-service failure.
			if (result != 0) {
				String errorString = error.get();
				String mErrorStr = errorString.replaceAll("\r|\n", "");
				if(mErrorStr.equals("ERROR: The device is in lock screen state")) {
					throw new OperateException("错误:当前设备为锁屏或者非活动状态!", true);
				} else if(mErrorStr.equals("ERROR: User refused to pair")) {
					throw new OperateException("错误:当前设备不再信任列表，请重新插拔设备并信任!", true);
				} else if(mErrorStr.equals("ERROR: The device is in an untrusted state")) {
					throw new OperateException("错误:当前设备位处于未信任状态！!", true);
				} else {
					System.err.println("[MDB] " + errorString);
					throw new OperateException(Messages.IPhoneLauncher_Open_Write_File_Service_Failed, true);
				}
			}
			// On exit code 0 the whole stdout text is the result.
			return inputString;
		} catch (InterruptedException | IOException | ExecutionException e) {
			e.printStackTrace();
			throw new OperateException(Messages.IPhoneLauncher_Open_Write_File_Service_Failed, true);
		} finally {
			// Runs on success, on the mapped errors and on the caught exceptions alike, so the
			// request file does not outlive the call.
			if (reqFile.exists()) {
				reqFile.delete();
			}
		}
	}

	/**
	 * Reads the process's stderr to its end on a thread of its own; get() gives the text.
	 */
	protected FutureTask<String> readError(Process process) {
		FutureTask<String> error = new FutureTask<String>(() -> IOUtil.read(process.getErrorStream()));
		new Thread(error, "mdb stderr").start();
		return error;
	}

	/**
	 * 获取MDB工具的可执行文件路径
	 */
	protected String getMdbFile() {
		// In DEBUG mode the tool is taken from installDir/plugins instead of the plugin path.
		String pluginDir = LanguageServer.getPluginPath();
		if(LanguageServer.DEBUG) {
			pluginDir = LanguageServer.installDir + "/plugins";
		}
		// On Windows this becomes .../launcher/tools/mdb/mdb.exe.
		String mdb = pluginDir+ "/launcher/tools/mdb/mdb";
		if (PlatformUtil.isWindows()) {
			mdb += ".exe";
		}
		return mdb;
	}

	/**
	 * 获取并且把刷新应用的文件资源文件写入临时文件（.debug）文件中
	 * @param app 程序模块化App数据
	 * @param targetPath 待刷新文件的路径
	 * @param refrences 文件引用，可刷新多个文件的列表
	 */
	private Map<String, File> writeRefreshFiles(Apps app, String targetPath,
			Set<String> refrences) {

		Map<String, File> result = new HashMap<>();
		System.out.println("************写刷新文件************");
		// This is the device path the control file is pushed to: the app's www dir plus
		// ".debug/.debug", or the debug dir for uniapp vue projects.
		String fileName = WinDeviceLibrary.getWWWDir(app.getAppid()) + ".debug/.debug";
		if(app.getProject().isUniAppVue()){
			fileName = WinDeviceLibrary.getDebugDir() + ".debug/.debug";
		}

		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		content.append("<root>\n");

		// Each reference becomes one item with its leading slash removed, so "/pages/a.js" gives
		// <item path="pages/a.js"/>. With no references, a single item holds targetPath unchanged.
		if (refrences != null && !refrences.isEmpty()) {
			for (String refrence : refrences) {
				if (refrence.startsWith("/")) {
					refrence = refrence.substring(1);
				}
				content.append("\t<item path=\"" + refrence + "\"/>\n");
			}
		} else {
			content.append("\t<item path=\"" + targetPath + "\"/>\n");
		}
		
		content.append("</root>");

		String tmpDir = System.getProperty("java.io.tmpdir");
		File debugTmpFile = new File(tmpDir + System.currentTimeMillis() + ".debug");
		try {
			FileUtils.writeStringToFile(debugTmpFile,
					content.toString());
			// The map holds one entry, device path to temp file. If the write fails it stays empty
			// and callers push without a control file.
			result.put(fileName,debugTmpFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	@Override
	public void pushResource(Apps app, String resourcePath,
			String resourceRefPath, String targetPath) throws OperateException {

		Set<String> refrences = HMobileDeviceLauncher.getFileReference(app.getProject(), resourceRefPath);

		String appDir = WinDeviceLibrary.getWWWDir(app.getAppid());
		// A uniapp vue project that needs a flush is written into the debug dir rather than the
		// www dir.
		if(app.isNeedSendFlush() && app.getProject().isUniAppVue()) {
			appDir = WinDeviceLibrary.getDebugDir();
		}
		Map<String, String> syncFiles = new HashMap<>();

		if (targetPath.startsWith("/")) {
			targetPath = targetPath.substring(1);
		}
		// For example, targetPath "/js/a.js" maps resourcePath to appDir + "js/a.js".
		syncFiles.put(resourcePath, appDir + targetPath);

		Map<String,File> debugFiles = null;
		if(app.getProject().isUniAppVue()){
			debugFiles = writeUniappUpdateFile(app,targetPath,refrences);
		}else {
			debugFiles = writeRefreshFiles(app,targetPath,refrences);
		}
		File debugTmpFile = null;
		String fileName = null;
		try {
			// Each writer puts at most one entry, so the first key is the only control file.
			if(CollectionsUtil.isNotEmpty(debugFiles)) {
				fileName = debugFiles.keySet().iterator().next();
				debugTmpFile = debugFiles.get(fileName);
			}

			// When no control file was written, both debug arguments are null and only the
			// resource entry can be added.
			syncFilesToDevice(syncFiles, app.getId(), debugTmpFile!=null?debugTmpFile.getAbsolutePath():null,
					fileName);
		} finally {
			// The temp control file is removed whether the push succeeded or threw.
			if (debugTmpFile != null && debugTmpFile.exists()) {
				debugTmpFile.delete();
			}
		}

	}

	@Override
	public void sendRestartCmd(Apps app) throws OperateException {
		System.out.println("************写重启文件************");
		// The restart command always goes to the debug dir, whatever the project type.
		String fileName =  WinDeviceLibrary.getDebugDir()+".debug/.debug";

		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		// The root carries only a cmd attribute, debugRefresh or restart, and no items.
		if(app.isDebugRefresh()){
			content.append("<root cmd=\"debugRefresh\">\n");
		}else{
			content.append("<root cmd=\"restart\">\n");
		}

		content.append("</root>");

		// This map is left empty, so the push request carries the control file alone.
		Map<String, String> syncFiles = new HashMap<>();

		String tmpDir = System.getProperty("java.io.tmpdir");
		File debugTmpFile = new File(tmpDir  + ".debug");
		try {
			FileUtils.writeStringToFile(debugTmpFile,
					content.toString());

			syncFilesToDevice(syncFiles, app.getId(),
					debugTmpFile.getAbsolutePath(), fileName);
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if(debugTmpFile.exists()) {
				debugTmpFile.delete();
			}
		}
	}

	/**
	 * 同步需要更新的资源文件
	 */
	private void syncFilesToDevice(Map<String, String> syncFiles, String appid)
			throws OperateException {
		// Empty strings fail the check in the four-argument overload, so no control-file entry is
		// added.
		syncFilesToDevice(syncFiles, appid, "", "");
	}

	/**
	 * mdb用于同步项目更新文件的请求格式
	 * {
	 * "method":"push",
	 * "params":{
	 * "udid":"xxxx",
	 * "appid":"appid",
	 * "files":[
	 * {
	 * "from":"本地调试文件路径",
	 * "to":"设备上调试文件路径"
	 * },
	 * {
	 * "from":"本地资源文件路径",
	 * "to":"设备上资源文件路径"
	 * }
	 * ]
	 * }
	 * }
	 */
	private void syncFilesToDevice(Map<String, String> syncFiles, String appid, String debugFileFrom,
			String debugFileTo) throws OperateException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(buildItem("method", "push") + ",");
		sb.append(buildKey("params"));

		sb.append("{");
		sb.append(buildItem("udid", mobileTarget.getUuid()) + ",");
		sb.append(buildItem("appid", appid) + ",");
		sb.append(buildKey("files"));
		
		sb.append("[");
		
		// Resource entries come first in "files" and the control file, if any, comes last.
		if (CollectionsUtil.isNotEmpty(syncFiles)) {
			for (Map.Entry<String, String> entry : syncFiles.entrySet()) {
				sb.append("{");
				String fromPath = entry.getKey().replace('\\', '/');
				sb.append(buildItem("from", fromPath) + ",");
				sb.append(buildItem("to", entry.getValue()));
				sb.append("},");
			}
		}
		
		if (StringUtil.isNotEmpty(debugFileFrom) &&  StringUtil.isNotEmpty(debugFileTo)) {
			sb.append("{");
			debugFileFrom =	debugFileFrom.replace('\\', '/');
			sb.append(buildItem("from",  debugFileFrom) + ",");
			sb.append(buildItem("to", debugFileTo));
			sb.append("},");
		}
		
		// This drops the trailing comma, and an empty list leaves "[" so "files":[] results. For
		// example, the request becomes
		// {"method":"push","params":{"udid":"U","appid":"A","files":[{"from":"C:/t/a.js","to":"D/a.js"}]}}.
		if (sb.charAt(sb.length() - 1) == ',') {
			sb.deleteCharAt(sb.length() - 1);
		}
		
		sb.append("]");
		sb.append("}");
		sb.append("}");
		
		executeMDB(sb.toString());
	}

	@Override
	public void pushResources(Apps app, String[] changeFiles)
			throws OperateException {
		String appDir = WinDeviceLibrary.getWWWDir(app.getAppid());

		if(app.isNeedSendFlush() && app.getProject().isUniAppVue()) {
			// Unlike pushResource, this target adds "www/" after the debug dir.
			appDir = WinDeviceLibrary.getDebugDir()+"www/";
		}

		String bin = app.getProjectOutputDir();

		Map<String, String> syncFiles = new HashMap<>();

		for (String targetPath : changeFiles) {
			if (targetPath.startsWith("/")) {
				targetPath = targetPath.substring(1);
			}

			// For example, the changed file "/js/a.js" maps bin + "js/a.js" to appDir + "js/a.js".
			syncFiles.put(bin + targetPath, appDir + targetPath);
		}

		Map<String,File> debugFiles = null;
		Set<String> refs = new HashSet<>();
		// The references keep their leading slashes; both writers strip them per entry.
		refs.addAll(Arrays.asList(changeFiles));
		if(app.getProject().isUniAppVue()){
			debugFiles = writeUniappUpdateFile(app,"/",refs);
		}else {
			debugFiles = writeRefreshFiles(app,"/",refs);
		}
		File debugTmpFile = null;
		String fileName = null;
		try {
			if(CollectionsUtil.isNotEmpty(debugFiles)) {
				fileName = debugFiles.keySet().iterator().next();
				debugTmpFile = debugFiles.get(fileName);
			}
			syncFilesToDevice(syncFiles, app.getId(), debugTmpFile!=null?debugTmpFile.getAbsolutePath():null,
					fileName);
		} finally {
			if(debugTmpFile != null && debugTmpFile.exists()) {
				debugTmpFile.delete();
			}
		}
	}

	@Override
	public void pushPackage(Apps app) throws OperateException {
		String appid = app.getId();
		String localPath = app.getProjectOutputDir();
		String deviceAppDir = WinDeviceLibrary.getWWWDir(app.getAppid());

		if(app.isNeedSendFlush() && app.getProject().isUniAppVue()) {
			deviceAppDir = WinDeviceLibrary.getDebugDir() + "www/";
		}

		File containerDir = new File(localPath);
		// The whole output tree is walked. If nothing is found, no mdb call is made at all.
		Map<String, String> syncFiles = computeSyncFiles(containerDir,
				deviceAppDir, containerDir);
		if (syncFiles.isEmpty()) {
			return;
		}
		
		Map<String, File> debugFiles = null;

		// With a flush, the compile files become the refresh list. A uniapp vue project with no
		// compile files gets the list ["/"], and other projects with none get no control file.
		// Without a flush, a .reset file holding the appid is sent.
		if (app.isNeedSendFlush()) {
			String[] files = app.getProject().getCompileFiles();
			if (files != null && files.length > 0) {
				Set<String> sets = new HashSet<>();
				for (String f : files) {
					sets.add(f);
				}
				if(app.getProject().isUniAppVue()){
					debugFiles = writeUniappUpdateFile(app,"",sets);
				}else {
					debugFiles = writeRefreshFiles(app, "", sets);
				}
			} else if(app.getProject().isUniAppVue()){
				//uniapp project refrences = null
				debugFiles = writeUniappUpdateFile(app,"/",null);
			}
		} else {
			debugFiles = wirteReSetFile(app);
		}

		// With no control file, a plain push of the resource files is sent.
		if(CollectionsUtil.isEmpty(debugFiles)) {
			syncFilesToDevice(syncFiles, appid);
		} else {
			Iterator<Map.Entry<String, File>> iterator = debugFiles.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, File> debugFile = iterator.next();
				syncFilesToDevice(syncFiles, appid, debugFile.getValue().getAbsolutePath(), debugFile.getKey());
			}
		}

	}

	private Map<String, File> wirteReSetFile(Apps app) {
		Map<String,File> result = new HashMap<>();
		System.out.println("************写第一次运行文件************");
		// The device path is the debug dir plus ".reset", and the content is the appid alone.
		String fileName = WinDeviceLibrary.getDebugDir()+".reset";
		String content = app.getAppid();

		String tmpDir = System.getProperty("java.io.tmpdir");
		File debugTmpFile = new File(tmpDir + System.currentTimeMillis() + ".debug");
		try {
			FileUtils.writeStringToFile(debugTmpFile,
					content);
			result.put(fileName,debugTmpFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
	}

	private Map<String, File> writeUniappUpdateFile(Apps app,String targetPath, Set<String> refrences) {

		Map<String,File> result = new HashMap<>();
		System.out.println("************写刷新文件************");
		
		// Other project types get an empty map and therefore no control file.
		if (!app.getProject().isUniAppVue()) {
			return result;
		}

		// The appid plus the current milliseconds gives each update list its own device file name.
		String fileName = WinDeviceLibrary.getDebugDir() + "update/" + app.getAppid()
							+ System.currentTimeMillis() + ".json";
		
		StringBuffer content = new StringBuffer();
		JsonArray array = new JsonArray();
		if (refrences != null && !refrences.isEmpty()) {
			for (String refrence : refrences) {
				if (refrence.startsWith("/")) {
					refrence = refrence.substring(1);
				}
				// Gson builds the array text, so {"/pages/a.js", "b.js"} gives
				// ["pages/a.js","b.js"] in set iteration order.
				array.add(refrence);
			}
		}else{
			// Unlike the references, targetPath keeps any leading slash here.
			array.add(targetPath);
		}
		content.append(array.toString());

		String tmpDir = System.getProperty("java.io.tmpdir");
		File debugTmpFile = new File(tmpDir + System.currentTimeMillis() + ".debug");
		try {
			FileUtils.writeStringToFile(debugTmpFile,
					content.toString());
			result.put(fileName,debugTmpFile);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return result;
		
	}

	/**
	 * 获取同步需要更新的文件名路径
	 * @param localAppDir 本地App资源根目录，用于计算相对路径
	 * @param deviceAppDir 应用程序在mobile设备上的安装路径
	 * @param localDir 当前遍历的本地目录
	 */
	private Map<String, String> computeSyncFiles(File localAppDir,
			String deviceAppDir, File localDir) {
		Map<String, String> result = new HashMap<>();
		
		// A path that is not a directory gives an empty map.
		if (!localDir.isDirectory()) {
			return result;
		}
		
		for (File child : localDir.listFiles()) {
			// Entries that no longer exist, and entries flagged by isSpecName, are left out
			// together with their subtrees.
			if (!child.exists() || HMobileDeviceLauncher.isSpecName(localAppDir, child, true)) {
				continue;
			}
			
			if (child.isFile()) {
				// File.toURI ends a directory URI with "/", so relativize gives a forward-slash
				// path below localAppDir. For example, root /p/bin/ and child /p/bin/js/a.js give
				// "js/a.js", which maps to deviceAppDir + "js/a.js". getPath undoes the URI escapes,
				// so "a b.js" stays "a b.js".
				URI uri = localAppDir.toURI().relativize(child.toURI());
				result.put(child.getAbsolutePath(), deviceAppDir + uri.getPath());
			} else {
				// Recursion keeps localAppDir as the root, so paths stay relative to the top
				// directory and not to the subdirectory.
				result.putAll(computeSyncFiles(localAppDir, deviceAppDir, child));
			}
		}
		
		return result;
	}

	@Override
	public void wirteRefreshFile(Apps app, String targetPath,
			Set<String> refrences) throws OperateException {
		// This always writes the XML refresh list, even for uniapp vue projects.
		Map<String,File> debugFiles = writeRefreshFiles(app,targetPath,refrences);
		if(!debugFiles.isEmpty()) {
			Iterator<Map.Entry<String, File>> iterator = debugFiles.entrySet().iterator();
			if (iterator.hasNext()) {
				Map.Entry<String, File> entry = iterator.next();
				syncFilesToDevice(null, app.getId(),
						entry.getValue().getAbsolutePath(), entry.getKey());
			}
		}
	}

	// 监听手机设备的日志记录

	@Override
	public void getApplicationLog(final Apps app) throws OperateException {
		// A one-element array is a mutable holder that the anonymous Job and getLogHandler can
		// share, which a final local int could not be.
		final int[] index = { 0 };
		
		logJob = new Job("获取日志") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				String tmpDir = System.getProperty("java.io.tmpdir");
				// Each run gets a fresh token path. clearApplicationLog creates this file to tell
				// the running mdb watch to stop. It is set before isStoped is checked, so a clear
				// either stops this run here or finds the token of the watch it must stop.
				String token = (tmpDir + System.currentTimeMillis() + ".token").replace('\\', '/');
				cancelToken = token;
				if (!monitor.isCanceled() && !isStoped) {

					// The watch request names this device log file for mdb to follow.
					String logFile = getLogFilePath(app);

					IApplicationLogHandler logHandler = getLogHandler(index, app, monitor);
					
					StringBuilder sb = new StringBuilder();
					sb.append("{");
					sb.append(buildItem("method", "watch") + ",");
					sb.append(buildKey("params"));
					sb.append("{");
					sb.append(buildItem("udid", mobileTarget.getUuid()) + ",");
					sb.append(buildItem("appid", app.getId()) + ",");
					sb.append(buildItem("file", logFile));
					sb.append("}");
					sb.append("}");

					BufferedReader reader = null;
					try {
						File reqFile = getRequestFile(sb.toString());
						String reqFilePath = reqFile.getAbsolutePath();
						reqFilePath = reqFilePath.replace('\\', '/');
						System.err.println(reqFilePath);
						Process pro = Runtime.getRuntime().exec(new String[]{getMdbFile(),
								"-req",reqFilePath,"-cancelToken",token});
						FutureTask<String> error = readError(pro);
						reader = new BufferedReader(new InputStreamReader(pro.getInputStream()));
						
						String line = null;
						
						try {
							// This reads until mdb closes its output, and only then is the exit
							// code checked. Stderr is drained meanwhile on its own thread.
							while((line = reader.readLine()) != null) {
								logHandler.readLine(line);
							}

							int result = pro.waitFor();
							if (result != 0) {
								String errorString = error.get();
								System.err.println("[MDB] " + errorString);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							reqFile.delete();
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
	
					// OK is returned even after errors; CANCEL only when the job was cancelled or
					// stopped before mdb started.
					return Status.OK_STATUS;
				}
				return Status.CANCEL_STATUS;
			}
		};
		// The job is marked as a system job and not a user job.
		logJob.setUser(false);
		logJob.setSystem(true);
		logJob.schedule();
	}

	@Override
	public void clearApplicationLog(Apps app) throws OperateException {
		// Cancelling the Job alone does not end the blocked readLine; the token file written below
		// is what stops the running mdb watch.
		if(null != logJob) {
			logJob.cancel();
		}
		isStoped = true;

		try {
			if(StringUtil.isNotEmpty(cancelToken)) {
				File token = new File(cancelToken);
				FileUtils.writeStringToFile(token, "");
				// The token is removed at JVM exit. Resetting cancelToken to "" afterwards means a
				// second clear writes no file.
				token.deleteOnExit();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			cancelToken = "";
		}
	}

	@Override
	public void deleteResource(Apps app, String resourceRefPath,
			String targetPath) throws OperateException {
		// For example, "/js/a.js" becomes appDir + "js/a.js", sent as a one-element remove list.
		if (targetPath.startsWith("/")) {
			targetPath = targetPath.substring(1);
		}
		String appDir = WinDeviceLibrary.getWWWDir(app.getAppid());

		String udid = mobileTarget.getUuid();
		String appid = app.getId();

		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append(buildItem("method", "remove") + ",");
		sb.append(buildKey("params"));

		sb.append("{");
		sb.append(buildItem("udid", udid) + ",");
		sb.append(buildItem("appid", appid) + ",");
		sb.append(buildKey("files")
				+ buildList(new String[] { appDir + targetPath }));
		sb.append("}");

		sb.append("}");
		
		executeMDB(sb.toString());
	}
	
	
}
