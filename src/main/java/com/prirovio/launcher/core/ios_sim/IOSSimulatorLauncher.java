/*
 * Drives iOS simulators through the xcrun and simctl command-line tools. It finds devices by
 * parsing `simctl list devices`, boots the chosen one, installs and launches the bundled base app,
 * and moves files by writing straight into that app's data container on the host filesystem. Most
 * calls run in this order: connect, then installApplication (which finds the container from its
 * metadata plist), then pushPackage or pushResource, which copy project output into the container
 * and write refresh marker files beside it. A job that reschedules itself reads the app's log file
 * bit by bit, keeping a byte offset and following a trailer to the next log file. Shared state
 * includes targetMobile (set by connect and needed by every path helper), the cached dataFilePath,
 * the listener used for console output, and the log offsets.
 */
package com.prirovio.launcher.core.ios_sim;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.prirovio.core.Platform;
import com.prirovio.core.plist.PListParserFactory;
import com.prirovio.core.utils.FileUtil;
import com.prirovio.core.utils.IOUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.Project;
import com.prirovio.language.Workbench;
import com.prirovio.launcher.core.DefaultMobileManager;
import com.prirovio.launcher.core.HMobileDeviceLauncher;
import com.prirovio.launcher.core.ILauncher;
import com.prirovio.launcher.core.IMobileListener;
import com.prirovio.launcher.core.IPrintlnable;
import com.prirovio.launcher.core.LauncherCore;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.internal.RemoteDebugObject;
import com.prirovio.launcher.tools.LauncherTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

@SuppressWarnings("restriction")
public class IOSSimulatorLauncher implements ILauncher {

	/**
	 * Static, so it is shared by all instances. It becomes true as soon as any device line is
	 * parsed in listeningDeviceList, and every later call then skips the scan.
	 */
	private static boolean isLoaded = false;
	/**
	 * Fixed install locations checked by checkDriver. If any one of them exists, the tooling
	 * counts as present, and the selected developer directory is not consulted.
	 */
	private static final String[] XCODES = new String[] { "/Applications/Xcode.app/Contents/MacOS/Xcode",
			"/Applications/Xcode-Beta.app/Contents/MacOS/Xcode", "/Applications/Xcode-beta.app/Contents/MacOS/Xcode",
			"/Applications/Xcode Beta.app/Contents/MacOS/Xcode", "/Applications/Xcode beta.app/Contents/MacOS/Xcode",
			"/Applications/Xcode-Bast.app/Contents/MacOS/Xcode", "/Applications/Xcode-bast.app/Contents/MacOS/Xcode",
			"/Applications/Xcode Bast.app/Contents/MacOS/Xcode", "/Applications/Xcode bast.app/Contents/MacOS/Xcode" };

	private static final String XCRUN = "xcrun";
	private static final String SIMCTL = "simctl";

	private IMobileListener listener = null;

	/**
	 * Filled lazily by getUserHomePath from the user.home property, then reused by every instance.
	 */
	private static String user_home_path = "";

	/**
	 * Set by connect. getAppDataPath, initAppDataPath and checkStatus dereference it, so connect
	 * must run before any install, push or log call.
	 */
	private Mobile targetMobile = null;

	/**
	 * Asks `xcode-select -p` for the active developer directory and appends
	 * /Applications/Simulator.app to the trimmed output. It returns an empty string when the
	 * command prints nothing or fails to start. The path is not checked for existence here.
	 */
	private String getSimulatorApp(){
		String xcodePath = "";
		try {
			Process pro = Runtime.getRuntime().exec("xcode-select -p");
			xcodePath = IOUtil.read(pro.getInputStream());
			
			if(StringUtil.isNotEmpty(xcodePath)){
				xcodePath = xcodePath.trim() + "/Applications/Simulator.app";
			}
			
		} catch (IOException e) {
		}

		return xcodePath;
	}
	
	/**
	 * Runs `xcrun --version` and returns true only if some output line, once trimmed, starts with
	 * "xcrun version 4". The answer travels in a one-element array because the anonymous reader
	 * can only capture effectively final locals. A failure is printed and gives false.
	 */
	private boolean shouldOpenSimulatorAppSelf() {
		final boolean[] result = new boolean[] { false };
		try {
			executeXCRUNCommand(new IConsoleLineReader() {

				@Override
				public boolean readLine(String line) throws OperateException {
					if (line != null && line.trim().startsWith("xcrun version 4")) {
						result[0] = true;
					}					
					return false;
				}
			}, "--version");
		} catch (OperateException e) {
			e.printStackTrace();
		}

		return result[0];
	}

	/**
	 * Callback that receives each non-empty output line. The boolean it returns becomes
	 * executeXCRUNCommand's result only for the final line, so readers here return false and
	 * report through captured arrays.
	 */
	interface IConsoleLineReader {
		boolean readLine(String line) throws OperateException;
	}

	/**
	 * Fails fast when no install is found at the fixed paths and the selected developer directory
	 * has no Simulator.app. It then runs `xcrun --version` and reports false if any output line
	 * contains "command not found". If xcrun cannot be started at all, the IOException surfaces as
	 * an OperateException rather than false.
	 */
	@Override
	public boolean checkDriver() throws OperateException {

		boolean exist = false;
		for (String xcode : XCODES) {
			if (new File(xcode).exists()) {
				exist = true;
				break;
			}
		}

		if (!exist) {
			String app = getSimulatorApp();
			//如果配置了Xcode模拟器，直接使用
            if (StringUtil.isEmpty(app) || !new File(app).exists()){
            	return false;
            }
		}

		// Starts as true, so a command that prints nothing still counts as available.
		final boolean[] result = new boolean[] { true };

		executeXCRUNCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws OperateException {
				if (line.contains("command not found")) {
					result[0] = false;
				}
				return false;
			}
		}, "--version");

		return result[0];
	}

	@Override
	public void connect(Mobile machine) throws OperateException {
		// Stored first, so the path helpers use this device even if the custom-base check below
		// throws.
		this.targetMobile = machine;
		
		try {
			// 1.关闭iOS设备
			if(DefaultMobileManager.isCustom()){
				throw new OperateException("iOS模拟器不支持运行自定义基座，请使用真机运行");
			}
			// Every running simulator entry other than the target is marked stopped in the
			// manager, leaving only the target registered as running. The equals check keeps the
			// target itself.
			List<Mobile> mobiles = LauncherCore.getMachineList(Platform.IOS_SIMULATOR, DefaultMobileManager.MobileStatus.RUNNING);
			for (Mobile mobile : mobiles) {
				if(mobile.equals(machine)){
					continue;
				}
				DefaultMobileManager.getInstance().stoped(mobile.getProject(), mobile);
			}
			// 2.启动模拟器
			executeXCRUNCommand(new IConsoleLineReader() {

				// The output of `xcrun instruments -w <uuid>` is discarded; the command is run
				// only to bring up the device with that UUID. The call blocks until the command's
				// output ends.
				@Override
				public boolean readLine(String line) throws OperateException {
					return false;
				}
			}, "instruments", "-w", machine.getUuid());

			
			// xcrun 版本为 4 时自行打开 Simulator.app
			if(shouldOpenSimulatorAppSelf()){
				// Opens Simulator.app explicitly for this xcrun version. When the
				// developer-directory lookup gave nothing, it falls back to the bare name
				// "Simulator" for `open -a`. Any error is swallowed, because the device has
				// already been requested.
				try {
					String simApp = getSimulatorApp();
					if(StringUtil.isEmpty(simApp)){
						simApp = "Simulator";
					}
					System.err.println("open -a " + simApp);
					Runtime.getRuntime().exec("open -a " + simApp);
				} catch (Throwable e1) {
				}
			}
			
		} catch (OperateException e) {
			throw e;
		}
	}

	/**
	 * Reports the app as absent without checking.
	 */
	@Override
	public boolean isAppExists(Apps app) throws OperateException {
		return false;
	}

	/**
	 * Stops with a message that differs for custom and default bases when the bundle at
	 * IOS_SIMULATOR_BASE is missing. Otherwise it installs onto whichever device simctl calls
	 * "booted". The container lookup comes afterwards because it can only match a directory that
	 * exists once the app is installed.
	 */
	@Override
	public void installApplication(Apps app) throws OperateException {
		if (!new File(LauncherTools.IOS_SIMULATOR_BASE).exists()) {
			if (DefaultMobileManager.isCustom()) {
				throw new OperateException("安装自定义基座App失败，失败原因：基座App丢失，请重新制作自定基座App");
			} else {
				throw new OperateException("安装HBuilder基座App失败，失败原因：基座App丢失，请重新从官网下载新的HBuilder");
			}
		}

		executeXCRUNCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws OperateException {
				return false;
			}
		}, SIMCTL, "install", "booted", LauncherTools.IOS_SIMULATOR_BASE);
		
		// 获取模拟器程序目录
		initAppDataPath(app);
	}

	/**
	 * Removes the app's www and log directories and the shared .debug directory under the
	 * container. Each removal is skipped unless the path is an existing directory.
	 */
	@Override
	public void deletePackage(Apps app) throws OperateException {
		// 删除www目录
		String wwwDir = getWWWPath(app);

		File wwwFile = new File(wwwDir);

		if (wwwFile.exists() && wwwFile.isDirectory()) {
			FileUtil.deleteRecursively(wwwFile);
		}

		// 删除logs
		deleteLog(app);

		String debugPath = getDebugDir(app);
		File debugDir = new File(debugPath);

		if (debugDir.exists() && debugDir.isDirectory()) {
			FileUtil.deleteRecursively(debugDir);
		}

	}

	private void deleteLog(Apps app) {
		String logDir = getLogDirPath(app);

		File logDirFile = new File(logDir);

		if (logDirFile.exists() && logDirFile.isDirectory()) {
			FileUtil.deleteRecursively(logDirFile);
		}

	}

	/**
	 * In debug mode for uni-app vue projects, files go under the debug directory's www/; in every
	 * other case they go to the per-app www directory. The whole output directory is copied each
	 * time. Debug mode then lists the project's compiled files: uni-app vue writes a JSON update
	 * file, others write the .debug/.debug XML. With no compiled files, only uni-app vue writes
	 * anything, using "/" as its single entry. Run mode writes the .reset marker instead.
	 */
	@Override
	public void pushPackage(Apps app) throws OperateException {
		String wwwDir;
		if(app.isNeedSendFlush() && app.getProject().isUniAppVue()){//debug
			wwwDir = getDebugDir(app) + "www/";
		}else{
			wwwDir = getWWWPath(app);
		}
		
		String localPath = app.getProjectOutputDir();

		File wwwFile = new File(wwwDir);

		if (!wwwFile.exists() || !wwwFile.isDirectory()) {
			wwwFile.mkdirs();
		}

		// The output root is passed down as the third argument so isSpecName can judge each entry
		// against the project root.
		copyDirectiory(localPath, wwwFile.getAbsolutePath(), new File(localPath));
		
		if(app.isNeedSendFlush()){//debug				
			
			String[] files = app.getProject().getCompileFiles();
			Set<String> sets = new HashSet<String>();
			
			if (files != null && files.length > 0) {
				for (String f : files) {
					sets.add(f);
				}
				if(app.getProject().isUniAppVue()){
					wirteUniappUpdateFile(app, "/",sets);
				}else{
					wirteRefreshFile(app, null,sets);
				}
				
			}else{
				if(app.getProject().isUniAppVue()){
					wirteUniappUpdateFile(app, "/",sets);
				}
			}
		}else{//run			
			wirteReSetFile(app);
		}

	}
	
	/**
	 * Copies depth-first. Any entry that isSpecName flags is skipped, along with its whole subtree
	 * when it is a directory. Files keep their relative path under targetDir, and subdirectories
	 * are joined with "/" and copied recursively.
	 */
	private void copyDirectiory(String sourceDir, String targetDir, File project) {  
        // 新建目标目录  
        (new File(targetDir)).mkdirs();  
        // 获取源文件夹当前下的文件或目录  
        File[] files = (new File(sourceDir)).listFiles();  
        for (File file : files) {
        	if(file.exists() == false){
        		continue;
        	}
        	String fname = file.getName();
        	if(HMobileDeviceLauncher.isSpecName(project, file, true)){
        		continue;
        	}
            if (file.isFile()) {  
                // 目标文件 
                File targetFile= new File((new File(targetDir)).getAbsolutePath() + File.separator+fname);  
                FileUtil.copyFile(file, targetFile);
            }  
            if (file.isDirectory()) {// 如果是子文件夹  
            	String sourceSubDir = sourceDir + "/" + fname;  
                String targetSubDir = targetDir + "/" + fname;
                copyDirectiory(sourceSubDir, targetSubDir, project);  
            }  
        }  
    }  
	
	/**
	 * Ignores changeFiles and pushes the whole package again.
	 */
	@Override
	public void pushResources(Apps targetApp, String[] changeFiles) throws OperateException {
		pushPackage(targetApp);
	}

	/**
	 * Uses the same choice of www root as pushPackage. A leading slash is stripped so the target
	 * joins onto the root, which ends in "/": for example "/pages/a.js" becomes "pages/a.js". It
	 * then writes a refresh list built from the references of resourceRefPath and schedules the
	 * background status check.
	 */
	@Override
	public void pushResource(Apps app, String resourcePath, String resourceRefPath, String targetPath) throws OperateException {

		String wwwDir;
		if(app.isNeedSendFlush() && app.getProject().isUniAppVue()){//debug
			wwwDir = getDebugDir(app) + "www/";
		}else{
			wwwDir = getWWWPath(app);
		}

		if (targetPath.startsWith("/")) {
			targetPath = targetPath.substring(1);
		}

		FileUtil.copyFile(new File(resourcePath), new File(wwwDir + targetPath));

		wirteRefreshFile(app, resourceRefPath, targetPath);

		// 检查模拟器及应用的运行状态
		checkStatus(app, resourcePath);
	}

	/**
	 * Writes an XML command file whose root cmd attribute is "debugRefresh" or "restart",
	 * depending on isDebugRefresh. The base directory depends only on isUniAppVue, whereas
	 * pushPackage also checks isNeedSendFlush. Any old file is deleted and missing parent
	 * directories are created. An IOException is only printed.
	 */
	@Override
	public void sendRestartCmd(Apps app) throws OperateException {
		String filePath ;
		if(app.getProject().isUniAppVue()){//debug
			filePath = getDebugDir(app);
		}else{
			filePath = getWWWPath(app);
		}

		String rfilePath = filePath + ".debug/.debug";
		
		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		
		if(app.isDebugRefresh()){
			content.append("<root cmd=\"debugRefresh\">\n");//刷新
		}else{
			content.append("<root cmd=\"restart\">\n");//运行
		}
		content.append("</root>");
		try {

			File refreshFile = new File(rfilePath);
			if (refreshFile.exists()) {
				refreshFile.delete();
			}
			if (!refreshFile.getParentFile().exists() || !refreshFile.getParentFile().isDirectory()) {
				refreshFile.getParentFile().mkdirs();
			}

			FileUtils.writeStringToFile(new File(rfilePath), content.toString(), Charset.forName("UTF-8"));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Runs in a background system job. A device counts as running only if some `simctl list
	 * devices` line contains its UUID together with "booted" in any case. If it is not running, a
	 * message is printed, and with a listener set the disconnection is reported and the job ends;
	 * without a listener the job continues. It then scans the host's `ps aux` output for
	 * "<packageName>/" and relaunches the app when no line matches.
	 */
	public void checkStatus(final Apps app,final String resourcePath){
		Job checkRunningJob = new Job("") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				/**
				 * 资源路径后缀为 manifest.json 时不做检查
				 */
				if (resourcePath.endsWith("manifest.json")) {
					return Status.CANCEL_STATUS;
				}
				final boolean[] isRunning = new boolean[] { false };
				try {
					executeXCRUNCommand(new IConsoleLineReader() {

						@Override
						public boolean readLine(String line) throws OperateException {
							if (line.contains(targetMobile.getUuid())) {
								if (line.toLowerCase().contains("booted")) {
									isRunning[0] = true;
								}
							}
							return false;
						}
					}, "simctl", "list", "devices");
				} catch (OperateException e) {
					e.printStackTrace();
				}

				/**
				 * 如果模拟器已关闭
				 */
				if(!isRunning[0]){
					printlnToConsole("iOS 模拟器已停止运行，请重新运行真机调试...", new OperateException(null));
					if(listener != null){
						listener.disConnected(targetMobile);
						return Status.CANCEL_STATUS;
					}
				}
				
				/**
				 * 检查模拟器上的App进程是否在运行
				 */				
				ProcessBuilder pidPB = null;
				Process pidProcess = null;
				Scanner pidIn = null;
				InputStream input = null;
				
				
				try {
					List<String> pidCMDS = new ArrayList<String>();
					pidCMDS.add("ps");
					pidCMDS.add("aux");

					pidPB = new ProcessBuilder(pidCMDS);
					pidProcess = pidPB.start();
					// The child's stdin is closed at once, so ps never waits for input.
					pidProcess.getOutputStream().flush();
					pidProcess.getOutputStream().close();
					input = pidProcess.getInputStream();

					pidIn = new Scanner(input);
					boolean appIsRunning = false;
					String line = null;

					while (pidIn.hasNextLine()) {
						line = pidIn.nextLine();
						if (StringUtil.isBlank(line)) {
							continue;
						}
						if (line.contains(app.getPackageName() + "/")) {
							appIsRunning = true;
							break;
						}
					}

					/**
					 * 模拟器App实例 未运行时 尝试重新启动App
					 */
					if (!appIsRunning) {
						try {
							if(DefaultMobileManager.isCustom()){
								printlnToConsole("自定义基座App未启动，正在尝试重新启动...", null);
							}else{
								printlnToConsole("应用HBuilder未启动，正在尝试重新启动...", null);
							}
							
							startApplication(app);
						} catch (OperateException e) {
							e.printStackTrace();
						}
					}

					pidIn.close();
					close(null, pidProcess, input);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (pidIn != null) {
						pidIn.close();
						pidIn = null;
					}
					close(null, pidProcess, input);
				}

				return Status.OK_STATUS;
			}
		};
		// A system job is kept out of the progress UI, and setUser(false) marks it as not started
		// by the user.
		checkRunningJob.setUser(false);
		checkRunningJob.setSystem(true);
		checkRunningJob.schedule();
	}
	

	/**
	 * 根据资源引用关系写入刷新文件
	 */
	public void wirteRefreshFile(Apps app, String resourcePath, String targetPath) throws OperateException {
		// getFileReference gives the files affected by the changed resource. uni-app vue projects
		// get the JSON update list; others get the XML overload. When the reference set is empty,
		// only targetPath is listed.
		Set<String> refrences = HMobileDeviceLauncher.getFileReference(app.getProject(), resourcePath);
		if(app.getProject().isUniAppVue()){
			wirteUniappUpdateFile(app, targetPath,refrences);
		}else{
			wirteRefreshFile(app, targetPath,refrences);
		}
	}

	/**
	 * Writes one item element per reference, with any leading slash removed. For example, the set
	 * {"/a.html", "b.css"} yields path="a.html" and path="b.css". When the set is null or empty, a
	 * single item for targetPath is written. The file goes to the debug directory's .debug/.debug
	 * for uni-app vue projects and to www/.debug/.debug otherwise, replacing any previous file.
	 */
	@Override
	public void wirteRefreshFile(Apps app, String targetPath, Set<String> refrences) throws OperateException {
		String wwwDir = getWWWPath(app);
		StringBuffer content = new StringBuffer();
		content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		content.append("<root>\n");
		if (refrences != null && !refrences.isEmpty()) {
			for (String refrence : refrences) {
				if (refrence.startsWith("/")) {
					refrence = refrence.substring(1);
				}
				content.append("\t<item path=\"" + refrence + "\"/>\n");
			}
		}else{
			content.append("\t<item path=\"" + targetPath + "\"/>\n");
		}

		content.append("</root>");

		String rfilePath;
		
		if(app.getProject().isUniAppVue()){//debug
			rfilePath = getDebugDir(app) + ".debug/.debug";
		}else{
			rfilePath = wwwDir + ".debug/.debug";
		}

		try {

			File refreshFile = new File(rfilePath);
			if (refreshFile.exists()) {
				refreshFile.delete();
			}
			if (!refreshFile.getParentFile().exists() || !refreshFile.getParentFile().isDirectory()) {
				refreshFile.getParentFile().mkdirs();
			}

			FileUtils.writeStringToFile(refreshFile, content.toString(), Charset.forName("UTF-8"));

		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * 以 JSON 数组写入 uni-app 需要更新的文件列表
	 */
	private void wirteUniappUpdateFile(Apps app, String  targetPath,Set<String> refrences){
		// Projects that are not uni-app vue get nothing written. Each call creates a new file
		// under update/ named appid plus currentTimeMillis, so updates build up instead of
		// overwriting: appid "A1" at millis 1234 gives "update/A11234.json". Only a clash in the
		// same millisecond hits the delete below.
		if(!app.getProject().isUniAppVue()){
			return;
		}
		JsonArray array = new JsonArray();
		if (refrences != null && !refrences.isEmpty()) {
			for (String refrence : refrences) {
				if (refrence.startsWith("/")) {
					refrence = refrence.substring(1);
				}		
				// Each entry is added as a JSON string, so {"/pages/x.js"} becomes ["pages/x.js"].
				array.add(refrence);
			}
		}else{
			array.add(targetPath);
		}

		StringBuffer content = new StringBuffer();
		content.append(array.toString());
		
		String rfilePath = getDebugDir(app) + "update/"+app.getAppid()+System.currentTimeMillis()+".json";
		

		try {

			File refreshFile = new File(rfilePath);
			if (refreshFile.exists()) {
				refreshFile.delete();
			}
			if (!refreshFile.getParentFile().exists() || !refreshFile.getParentFile().isDirectory()) {
				refreshFile.getParentFile().mkdirs();
			}

			FileUtils.writeStringToFile(refreshFile, content.toString(), Charset.forName("UTF-8"));

		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Writes a fixed marker text to .reset under the debug directory, replacing any earlier copy
	 * on each run.
	 */
	private void wirteReSetFile(Apps app) {
		System.out.println("************写第一次运行文件************");
		String fileName = getDebugDir(app) + ".reset";
		String content = "HBuilderX";

		try {
			File refreshFile = new File(fileName);
			if (refreshFile.exists()) {
				refreshFile.delete();
			}

			if (!refreshFile.getParentFile().exists() || !refreshFile.getParentFile().isDirectory()) {
				refreshFile.getParentFile().mkdirs();
			}

			FileUtils.writeStringToFile(refreshFile, content, Charset.forName("UTF-8"));

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Container path plus "Documents/Pandora/apps/<appid>/www/". It depends on initAppDataPath
	 * having found the container.
	 */
	private String getWWWPath(Apps app) {
		return getAppDataFilePath(app) + "Documents/Pandora/apps/" + app.getAppid() + "/www/";
	}

	private static String getUserHomePath() {
		if (StringUtil.isBlank(user_home_path)) {
			user_home_path = System.getProperty("user.home");
		}

		return user_home_path;
	}

	
	/**
	 * Host directory of the app's data container, ending in "/". It is set only when
	 * initAppDataPath finds a match; while it is blank, getAppDataFilePath repeats the search on
	 * every call.
	 */
	private String dataFilePath;

	/**
	 * Devices whose name contains "ios 7" first try the older data/Applications/ layout. All other
	 * devices, and the fallback when that directory is missing, use
	 * data/Containers/data/Application/. In the container layout, each app directory's metadata
	 * plist is parsed, and the directory whose MCMMetadataIdentifier equals app.getId() wins. If
	 * nothing matches, the method returns without setting dataFilePath.
	 */
	private void initAppDataPath(Apps app) {
		
		boolean isIos7 = false;
		if(targetMobile.getName().toLowerCase().contains("ios 7")){
			isIos7 = true;
		}
		
		String dataApplicationPath = "";
		boolean isContainer = false;
		String appendPath = "Containers/data/Application/";
		if(isIos7){
			dataApplicationPath = getAppDataPath() + "Applications/";
			File file = new File(dataApplicationPath);
			if(!file.exists()){
				dataApplicationPath = getAppDataPath() + appendPath; 
				isContainer = true;
			}
		}else{
			dataApplicationPath = getAppDataPath() + appendPath;
		}
		
		File file = new File(dataApplicationPath);

		// Tries the capitalised spelling when the lowercase one is absent, for example
		// ".../Containers/data/Application/" becomes ".../Containers/Data/Application/". If
		// neither spelling exists, the search gives up.
		if (!file.exists()) {
			String newAppendPath = "Containers/Data/Application/";
			dataApplicationPath = dataApplicationPath.replace(appendPath, newAppendPath);
			file = new File(dataApplicationPath);
			if(!file.exists()){
				return;
			}
		}

		File[] dirs = file.listFiles();

		
		String plistName = ".com.apple.mobile_container_manager.metadata.plist"; 
		
		String pName = "";
		String fName = "";
		// The older layout identifies the app's directory by a file named after the package. The
		// container layout uses the metadata plist instead.
		if(isIos7  && !isContainer){
			pName = app.getPackageName();
			fName = pName;
		}else{
			fName = plistName;
		}
		
		
		File dataFile = null;
		
		// 判断模拟器实例中 文件 是否存在
		for (File dir : dirs) {
			if(dir.isDirectory()){
				File plistFile = new File(dir, fName);
				
				if(plistFile.exists()){
					if(isIos7  && !isContainer){
						dataFile = dir;
						break;
					}else{
						
						// A plist that cannot be read is skipped, and the scan goes on to the next
						// directory.
						try {
							Map<String, Object> map = PListParserFactory.parse(plistFile);
							Object object = map.get("MCMMetadataIdentifier");
							
							if(object != null){
								String identifier = object.toString();
								if(!StringUtil.isBlank(identifier) && identifier.equals(app.getId())){
									dataFile = dir;
									break;
								}
							}

						} catch (IOException e) {
						}
					}
				}
			}
		}
		
		if(dataFile == null){
			return;
		}

		dataFilePath = dataFile.getAbsolutePath() + "/";
	}

	/**
	 * Runs the container search lazily on first use, and again whenever the earlier search failed.
	 */
	private String getAppDataFilePath(Apps app) {

		if (StringUtil.isBlank(dataFilePath)) {
			initAppDataPath(app);
		}

		return dataFilePath;
	}

	/**
	 * Per-device CoreSimulator data directory:
	 * "<home>/Library/Developer/CoreSimulator/Devices/<uuid>/data/".
	 */
	private String getAppDataPath() {
		return getUserHomePath() + "/Library/Developer/CoreSimulator/Devices/" + targetMobile.getUuid() + "/data/";
	}

	/**
	 * Removes the app's log directory before launching, so a later log read starts without older
	 * log files. It launches by bundle id on the booted device and discards the command output.
	 * The closing messages are printed no matter what the launch printed.
	 */
	@Override
	public void startApplication(Apps app) throws OperateException {

		if(DefaultMobileManager.isCustom()){
			printlnToConsole("正在启动自定义基座App...", null);
		}else{
			printlnToConsole("正在启动应用HBuilder...", null);
		}
		deleteLog(app);
		executeXCRUNCommand(new IConsoleLineReader() {

			@Override
			public boolean readLine(String line) throws OperateException {
				return false;
			}
		}, SIMCTL, "launch", "booted", app.getId());

		try {

			if (DefaultMobileManager.isCustom()) {
				boolean isFirstRunIosSim = false;
				if (isFirstRunIosSim) {
					printlnToConsole("模拟器调试并非打包，调试包是 HBuilder默认的测试包，权限、图标都不可自定义。只有在点菜单发行-App打包时才能自定义这些设置",
							new OperateException(null));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Passing an OperateException makes printlnToConsole use the listener's overload that
		// takes an exception.
		if (DefaultMobileManager.isCustom()) {
			printlnToConsole("自定义基座App已启动（如未启动请手动启动模拟器上的自定义基座App）...", new OperateException(null));
		} else {
			printlnToConsole("应用HBuilder已启动（如未启动请手动启动模拟器上的HBuilder应用）...", new OperateException(null));
		}
		printlnToConsole("iOS模拟器功能少于真机基座，具体见：http://help.example/article/35508", null);
	}

	@Override
	public void addLauncherListener(IMobileListener listener) {
		this.listener = listener;
	}

	/**
	 * Builds the Apps descriptor for the bundled simulator base, using the bundle path and version
	 * constants from LauncherTools.
	 */
	@Override
	public Apps getTestApp(Project project) {
		return new Apps("io.dcloud.HBuilder", "Pandora_simulator.app", "HBuilder", project, LauncherTools.IOS_SIMULATOR_BASE,
				LauncherTools.IOS_SIMULATOR_BASE_VERSION, "");
	}

	/**
	 * Output goes nowhere unless the listener implements IPrintlnable. A null exception selects
	 * the message-only overload.
	 */
	public void printlnToConsole(String message, OperateException exception) {
		if (listener instanceof IPrintlnable) {
			IPrintlnable print = (IPrintlnable) listener;
			if (exception == null) {
				print.printlnToConsole(message);
			} else {
				print.printlnToConsole(message, exception);
			}
		}
	}

	/**
	 * Once isLoaded is true, the method returns at once. The job checks for cancellation between
	 * steps and stops when checkDriver reports no tooling.
	 */
	@Override
	public void listeningDeviceList() {

		if (isLoaded) {
			return;
		}
		/**
		 * 启动独立模拟器检测Job
		 */
		Job listenSimulatorDeviceThread = new Job("正在检测模拟器，请稍后...") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}
					if (!checkDriver()) {
						return Status.CANCEL_STATUS;
					}

					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					final List<Mobile> simulators = new ArrayList<Mobile>();

					final String[] osVersion = new String[1];

					executeXCRUNCommand(new IConsoleLineReader() {

						@Override
						public boolean readLine(String line) throws OperateException {

							// Header lines such as "-- Runtime A --" set the runtime name for the
							// device lines that follow; substring(3, length - 3) gives "Runtime
							// A". Headers containing "Unavailable:" are ignored, and the length
							// check requires some text between the dashes.
							if (line.startsWith("-- ") && line.endsWith(" --") && !line.contains("Unavailable:") && line.length() > 6) {
								osVersion[0] = line.substring(3, line.length() - 3).trim();
							}

							// The state in the trailing parentheses is cut off first; the last
							// parenthesised group left is the UUID. Example: "Phone A (ABC-1)
							// (Shutdown)" is cut to "Phone A (ABC-1) ", which gives name "Phone A"
							// and id "ABC-1". The stored name becomes "Phone A (Runtime A)".
							if (line.contains("(") && line.contains(")") && !line.contains("runtime profile not found")) {
								// This is set for the first matching line, even if the UUID check
								// below then rejects it.
								isLoaded = true;
								int bindex = line.lastIndexOf("(");
								line = line.substring(0, bindex);
								bindex = line.lastIndexOf("(");
								int eindex = line.lastIndexOf(")");
								if (eindex > bindex) {
									String name = line.substring(0, bindex).trim();
									if (StringUtil.isNotBlank(osVersion[0])) {
										name += " (" + osVersion[0] + ")";
									}
									String devicesID = line.substring(bindex + 1, eindex);
									Mobile m = new Mobile(name, "/icons/ios_sim.png");
									m.setUuid(devicesID);
									m.setPlatform(Platform.IOS_SIMULATOR);
									// Each device is reported to the listener as soon as it is
									// parsed, before the de-duplication against LauncherCore
									// below.
									if (listener != null) {
										listener.connected(m);
									}
									simulators.add(m);
								}
							}
							return false;
						}
					}, SIMCTL, "list", "devices");

					if (monitor.isCanceled()) {
						return Status.CANCEL_STATUS;
					}

					// Only simulators missing from the current list, both by equals and by UUID,
					// are added.
					List<Mobile> mobileList = LauncherCore.getSimulatorList();
					for (Mobile m : simulators) {
						if (!mobileList.contains(m) && !isExistMobile(m, mobileList)) {
							LauncherCore.addSimulator(m);
						}
					}
				} catch (OperateException e) {
					e.printStackTrace();
				}

				return Status.OK_STATUS;
			}

		};

		listenSimulatorDeviceThread.setUser(false);
		listenSimulatorDeviceThread.setSystem(true);
		listenSimulatorDeviceThread.schedule();

	}

	/**
	 * Matches by UUID, skipping null entries. A null mobile always gives false.
	 */
	private boolean isExistMobile(Mobile mobile, List<Mobile> mobileList) {
		boolean isExist = false;
		if (mobile == null) {
			return isExist;
		}

		for (Mobile mobi : mobileList) {
			if (mobi != null && mobile.getUuid().equals(mobi.getUuid())) {
				isExist = true;
				break;
			}
		}

		return isExist;
	}

	/**
	 * Works only on the per-app www directory. File.delete removes only files and empty
	 * directories, so when the path still exists, `rm -rf` is started on it. A refresh list is
	 * written afterwards in both cases.
	 */
	@Override
	public void deleteResource(Apps app, String resourceRefPath, String targetPath) throws OperateException {
		String wwwDir = getWWWPath(app);
		File tFile = null;
		if (targetPath.startsWith("/")) {
			targetPath = targetPath.substring(1);
		}
		
		try {
			tFile = new File(wwwDir + targetPath);
			tFile.delete();
			if (tFile.exists()) {
				String[] cmd = new String[] { "rm", "-rf", wwwDir + targetPath };
				Process process = Runtime.getRuntime().exec(cmd);
				process.getOutputStream().flush();
				process.getOutputStream().close();
				process.destroy();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		wirteRefreshFile(app, resourceRefPath, targetPath);

	}


	/**
	 * Runs "xcrun" with the given arguments on a ProcessBuilder of its own, with stderr merged into
	 * stdout. Each non-empty line goes to the reader, and the return value is the reader's result
	 * for the last line, or false if there was no output. An IOException is rethrown as
	 * OperateException.
	 */
	private boolean executeXCRUNCommand(IConsoleLineReader lineReader, String... command) throws OperateException {

		// "xcrun" is placed first, so the arguments ("simctl", "list", "devices") run as `xcrun
		// simctl list devices`.
		List<String> commands = new ArrayList<String>();
		commands.add(XCRUN);
		commands.addAll(Arrays.asList(command));

		ProcessBuilder pb = new ProcessBuilder();
		pb.command(commands.toArray(new String[commands.size()]));
		// Error output is merged into the stream the reader sees, so readers can match error text
		// as well.
		pb.redirectErrorStream(true);

		BufferedReader reader = null;
		Process process = null;
		InputStream is = null;

		boolean result = false;

		try {
			process = pb.start();

			// Closing stdin keeps the tool from waiting for input.
			process.getOutputStream().flush();
			process.getOutputStream().close();

			is = process.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			String line = null;
			// Reads to the end of the stream, so the call blocks until the command closes its
			// output. Empty lines never reach the reader.
			while((line = reader.readLine()) != null){
				if (StringUtil.isEmpty(line)) {
					continue;
				}
				result = lineReader.readLine(line);
			}
			close(reader, process, is);
		} catch (IOException e) {
			throw new OperateException(e.getMessage());
		} finally {
			close(reader, process, is);
		}

		return result;

	}

	/**
	 * Closes the reader, destroys the process and closes the stream, in that order. Each step
	 * allows null, and close errors are only printed.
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
	 * Per-app log directory in the container, where readFile looks for the current log file.
	 */
	private String getLogDirPath(Apps app){
		return getAppDataFilePath(app) + "Documents/Pandora/apps/" + app.getAppid() + "/log/";
	}

	
	/**
	 * Shared .debug directory under Documents/Pandora/apps, not specific to one appid. It holds
	 * the debug www/, update/, .reset and the uni-app command file.
	 */
	private String getDebugDir(Apps app){
		return getAppDataFilePath(app) + "Documents/Pandora/apps/" + ".debug/";
	}


	@Override
	public void stopApplication(Apps app) throws OperateException {
		
	}
	
	
	/**
	 * 无需实现
	 */
	@Override
	public List<Mobile> getMachineList() {
		return null;
	}
	
	/**
	 * Set to true by clearApplicationLog, and nothing here sets it back to false. The log job and
	 * readFile check it at several points and stop once it is set.
	 */
	boolean isStoped = false;
	/**
	 * Holds only the most recent job; each getApplicationLog call replaces the reference.
	 */
	Job logJob;
	
	/**
	 * Polls once a second. Each run passes the current log file to readFile, and the finally block
	 * schedules the next run 1000 ms later unless the job was cancelled or stopped. The checks
	 * before and after the read let a stop take effect within one poll.
	 */
	@Override
	public void getApplicationLog(final Apps app) throws OperateException {
		logJob = new Job("获取日志") {

			@Override
			protected IStatus run(IProgressMonitor monitor) {
				try {
					if (monitor.isCanceled() || isStoped) {
						return Status.CANCEL_STATUS;
					}
					readFile(getLogDirPath(app), getLogFileName());
					if (monitor.isCanceled() || isStoped) {
						return Status.CANCEL_STATUS;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The finally block reschedules this job one second later until it is
					// cancelled or the log is cleared.
					if (!monitor.isCanceled() && !isStoped) {
						this.schedule(1000);
					}
				}
				return Status.OK_STATUS;
			}
		};
		logJob.setUser(false);
		logJob.setSystem(true);
		logJob.schedule();
	}

	/**
	 * Cancelling the job alone would not stop a run already in progress from rescheduling itself;
	 * the flag also does that and makes readFile return at its next check.
	 */
	@Override
	public void clearApplicationLog(Apps app) throws OperateException {
		if (logJob != null) {
			logJob.cancel();
		}
		isStoped = true;

	}
	
	/**
	 * 默认 hb.log
	 */
	String defaultName = "hb.log";
	/**
	 * Name of the log file being read. Blank means the default name, through getLogFileName; it
	 * switches when a log ends with a next-file trailer.
	 */
	String currentFileName = "";
	
	/**
	 * Accepts only the current name, or the default name, which also resets the current name to
	 * the default. Example: with "x.log" current, a request for the default switches back to it,
	 * while any other name returns false. For an accepted name, the result is whether the file
	 * exists.
	 */
	public boolean checkLogFile(String rootPath, String name) {
		boolean result = false;
		if (StringUtil.isBlank(name)) {
			return result;
		}

		if (!name.equals(getLogFileName())) {
			if (name.equals(defaultName)){
				setLogFileName(defaultName);
			}else{
				return result;
			}
		}
		File logFile = new File(rootPath + name);
		result = logFile.exists();

		return result;
	}

	
	/**
	 * Byte offset in the current log file that has already been printed. It resets to 0 when
	 * reading moves to the next file.
	 */
	int currentIndex = 0;
	/**
	 * Reads the whole file each time and prints only the bytes after currentIndex, split on CRLF.
	 * A trailing incomplete line is held back by lowering the offset, so it is printed on a later
	 * poll. Synchronized, so overlapping callers cannot interleave updates to the offset or the
	 * file name.
	 */
	public synchronized void readFile(String rootPath, String name) {
		if (!checkLogFile(rootPath, name)) {
			return;
		}
		File file = new File(rootPath + name);
		try {
			if (isStoped) {
				return;
			}
			
            final String fp = "file:///";
    		final String wp = "/Documents/Pandora/apps/HBuilder/www/";
    		final int wpLength = wp.length();
    		String logPlainText = "";

			byte[] content= FileUtils.readFileToByteArray(file);

		
			if (isStoped) {
				return;
			}
			if (content == null) {
				return;
			}

			
			byte[] pbyte = null;
			
			boolean isCompleted = false;
			int length = content.length;
			int pl = 0;
			boolean  needDelete = false;
			String newFileName = "";
			// The trailer is searched for only when the file is longer than 9216 minus the name's
			// length; for a 6-character name that means more than 9210 bytes. pl counts the bytes
			// of the last line.
			if(content.length > 9216 - getLogFileName().length()){
	
				List<Byte> fnameByteList = new ArrayList<Byte>();

				// Walks back from the last byte to the last CRLF, collecting the final line's
				// bytes in reverse order.
				for (int i = content.length - 1; i > 0; i--) {
					// 查到换行
					if(i > 0 && content[i] == 0x0A  && content[i-1] == 0x0D ){
						break;
					}
					pl ++;
					fnameByteList.add(content[i]);
				}
				
				int size = fnameByteList.size(); 
				/**
				 * 最后一行首尾各有 4 个 0xff 时，中间的内容为下一个日志文件名
				 */
				if(size > 8 && fnameByteList.get(0) == -1 && fnameByteList.get(1) == -1 && fnameByteList.get(2) == -1 && fnameByteList.get(3) == -1 && fnameByteList.get(size -1) == -1 && fnameByteList.get(size -2) == -1 && fnameByteList.get(size -3) == -1 && fnameByteList.get(size -4) == -1){
	
					// The bytes were collected in reverse, so reading j from size-5 down to 4 puts
					// the middle back in order. Example: FF FF FF FF 'a' 'b' FF FF FF FF is stored
					// as FF×4 'b' 'a' FF×4; j=5 gives 'a' and j=4 gives 'b', so the name is "ab".
					// The FF bytes compare equal to -1 because Java bytes are signed.
					byte[] fnameByte = new byte[fnameByteList.size() - 8];
					int i = 0;
					for (int j = fnameByteList.size() - 5; j > 3; j--) {
						fnameByte[i] = fnameByteList.get(j);
						i++;
					}
	
					if(fnameByte.length > 0){
						isCompleted = true;
						// Decoded with the platform default charset.
						newFileName = new String(fnameByte);
						needDelete = true;
					}
				}
			}


			if (isStoped) {
				return;
			}
			
			// The whole content is taken on a first read with no final line to hold back, or when
			// the file has shrunk below the offset. Otherwise bytes from currentIndex up to
			// length-pl are copied, leaving out the last line.
			int unReadLen = content.length - currentIndex;
			if((currentIndex == 0 && pl < 1) || unReadLen < 0){
				pbyte = content;
			}else{
				pbyte = new byte[unReadLen];
				// Window /r/n 截取 发掉包时舍去最后一行数据
				for (int i = currentIndex; i < length - pl; i++) {
					pbyte[i - currentIndex] = content[i];
				}
			}
			
			// After a trailer, the offset goes back to 0 for the next file; otherwise it moves to
			// the end of what was read.
			if(isCompleted){
				currentIndex = 0;
			}else{
				currentIndex = content.length;
			}

			if (isStoped) {
				return;
			}

			
			logPlainText = new String(pbyte);
			String[] logs = logPlainText.split("\r\n");


			/**
			 * 去除 最后没有 \r \n 不完整的 log
			 */
			int l = logs.length -1;
			// The held-back fragment is blanked and its byte length is subtracted from the offset,
			// but only when the offset is larger. Example: 100 bytes read and a fragment "abc"
			// give an offset of 97 and an empty last entry.
			if(l > -1 && !logPlainText.endsWith("\r\n") && StringUtil.isNotBlank(logs[l])){
				int bl = logs[l].getBytes().length;
				if(currentIndex > bl){
					currentIndex = currentIndex - bl;
					logs[l] = "";
				}
			}
			
			
			if (isStoped) {
				return;
			}
			
			
			String prefix ;
			int pindex = -1;
			String startSrt ;
			String endStr ;
			String qpstr;
			String cpstr;
			int qpindex = -1;
			int cpindex = -1;
			int findex;
			int windex;
			
			int yun_offset_begin;
			int yun_offset_end;

			for (String log : logs) {

				if (StringUtil.isBlank(log)) {
					continue;
				}

				// 跳过含有无法解码字符的日志
				if (log.contains("\ufffd\ufffd\ufffd\ufffd")) {
					continue;
				}

				// Lines containing both "Vue" and "weex" are skipped.
				if (log.contains("Vue") && log.contains("weex")) {
					continue;
				}
				
				// Each line is translated with sourceMap through the shared helper before any of
				// the matching below.
				log = HMobileDeviceLauncher.transSourceMapLog(log,sourceMap);
				
				yun_offset_begin = -1;
				yun_offset_end = -1;
				int yun_offset_start = 0;
				String yun_type = "";
				// Cloud-request lines are not printed. The JSON between the opening and closing
				// tags is parsed, and its spaceId, functionName and requestId go to
				// Workbench.addRequestLogTask. A missing key becomes the text "null" through
				// String.valueOf, and a parse error is only printed.
				if(log.contains("[aliyun-request")){
					yun_offset_begin = log.indexOf("[aliyun-request]");
					yun_offset_end = log.indexOf("[/aliyun-request]");
					yun_offset_start = yun_offset_begin + "[aliyun-request]".length();
					yun_type = "aliyun";
				}else if(log.contains("[tcb-request")){
					yun_offset_begin = log.indexOf("[tcb-request]");
					yun_offset_end = log.indexOf("[/tcb-request]");
					yun_offset_start = yun_offset_begin + "[tcb-request]".length();
					yun_type = "tcb";
				}
				
				// Both tags must be present; a line missing either one is printed like any other.
				if(yun_offset_begin != -1 && yun_offset_end != -1){
					String mRequest =  log.substring(yun_offset_start,yun_offset_end);
					try {
						Map<?, ?> mParam =  new Gson().fromJson(mRequest, Map.class); 
						String mSpaceID = String.valueOf(mParam.get("spaceId")); 
						String mFunctionName = String.valueOf(mParam.get("functionName"));
						String mRequestID = String.valueOf(mParam.get("requestId"));
						Workbench.addRequestLogTask(yun_type, mRequestID, mFunctionName, mSpaceID, (IPrintlnable)listener);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}else{
					
					prefix = "at uni-app:///";
					pindex = log.indexOf(prefix);
					if(pindex > 0){
						startSrt = log.substring(0,pindex + 3);
						endStr = log.substring(pindex + prefix.length());
						qpstr = "?";
						cpstr = ":";
						qpindex = endStr.indexOf(qpstr);
						cpindex = endStr.indexOf(cpstr);
						if(qpindex > 0 && cpindex >0){
							endStr = endStr.substring(0,qpindex) + endStr.substring(cpindex);
							log = startSrt + endStr;
						}
					}
				
					// Error lines have their file URL prefix removed and their field labels
					// spelled out. They are printed with an exception so the exception overload is
					// used. All other lines use the plain overload.
					if (log.startsWith("[ERROR] :")) {
						findex = log.indexOf(fp);
						windex = log.indexOf(wp);
						if (findex > 0 && windex > 0) {
							String tmp = log.substring(findex, windex + wpLength);
							log = log.replace(tmp, "");
							log = log.replace("filename:", "file name:");
							log = log.replace("lineno:", "line no:");
						}
						printlnToConsole(log, new OperateException(null));
					} else {
						printlnToConsole(log, null);
					}
				}
			}
			
			// After its lines are printed, a file that ended with a trailer is deleted, and later
			// polls read the file it names.
			if(needDelete){
				FileUtil.deleteRecursively(file);
				if(StringUtil.isNotBlank(newFileName)){
					setLogFileName(newFileName);
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A blank current name falls back to the default name, which is stored as current.
	 */
	private String getLogFileName(){
		if(StringUtil.isBlank(currentFileName)){
			currentFileName = defaultName;
		}
		return currentFileName;
	}
	
	private void setLogFileName(String fname){
		currentFileName = fname;
	}

	@Override
	public Map<String, List<RemoteDebugObject>> getRemoteDebugUrls(Mobile mobile) throws OperateException {
		return null;
	}

	@Override
	public String testIp(List<String> ips) throws OperateException {
		return null;
	}

	@Override
	public void debugApplication(Apps app, String proxyip) throws OperateException {
		
	}
	
	/**
	 * Stored by setNeedWarnCache and returned by its getter; nothing else in this class reads it.
	 */
	private boolean isNeedWarnCache;

	public boolean isNeedWarnCache() {
		return isNeedWarnCache;
	}

	@Override
	public void setNeedWarnCache(boolean needWarn) {
		
		this.isNeedWarnCache = needWarn;
	}

}
