/*
 * Runs and debugs a project on a connected mobile device or simulator, and keeps the device in
 * sync while the session lasts. runDevice and debugDevice(Mobile, ...) get a launcher for the
 * device from LauncherFactory, connect, install or reuse the test app, push the project files,
 * then stop the app and start or debug it. Progress and errors go to the console message queue
 * tied to this instance. While the session is running, resourceChanged sends each edited file
 * through pushSingleResource, which runs the project processors and pushes compiled output,
 * deletions or a rewritten manifest.json. The static unpackageFiles map is filled when
 * manifest.json is rewritten and read by isSpecName to skip the listed files; consoleStoped ends
 * the session.
 */
package com.prirovio.launcher.core;

import com.atlassian.sourcemap.Mapping;
import com.atlassian.sourcemap.SourceMap;
import com.atlassian.sourcemap.SourceMapImpl;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.prirovio.console.core.ConsoleTools;
import com.prirovio.console.core.IConsoleListener;
import com.prirovio.console.core.MessageQueue;
import com.prirovio.core.Platform;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification;
import com.prirovio.core.utils.IOUtil;
import com.prirovio.core.utils.IndexUtil;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.core.utils.URIUtils;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;
import com.prirovio.launcher.core.exception.OperateException;
import com.prirovio.launcher.core.factory.LauncherFactory;
import com.prirovio.launcher.core.internal.Apps;
import com.prirovio.launcher.core.internal.Mobile;
import com.prirovio.launcher.core.listener.IAutoTransfor;
import com.prirovio.launcher.tools.LauncherTools;
import com.prirovio.nview.IProjectProcessor;
import com.prirovio.nview.ProcessorResult;
import com.prirovio.nview.ProjectProcessors;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class HMobileDeviceLauncher extends MobileEventAdapter implements IMobileListener, IPrintlnable, IConsoleListener {
	/**
	 * Kept with a leading slash so it can equal the relative path built in pushSingleResource and
	 * serve as the device-side path for pushes; substring(1) gives the bare file name for the
	 * temporary copy.
	 */
	private static final String MANIFEST_JSON = "/manifest.json";
	
	public final static String DEBUG_MODE="debug";
	public final static String RUN_MODE="run";
	
	public final static String LAUNCHER_TYPE = "com.prirovio.launcher.ui.hMobileApplication";
	public final static String PROCESS_TYPE = "com.prirovio.launcher.ui.hMobileApplication";
	public static final String ATTR_PROJECT= "HMobileDeviceLauncher.ATTR_PROJECT";
	/**
	 * Set by runDevice, debugDevice and weexDebug; disConnected, stoped and consoleStoped compare
	 * against its uuid, so those callbacks expect a session to have been started.
	 */
	private Mobile targetMobile = null;

	public Mobile getMobile(){
		return targetMobile;
	}

	/**
	 * Test app returned by the launcher for the project. restartApp, pushPackage, resourceChanged
	 * and the push methods dereference it without a null check, so they need a run or debug call
	 * that got past getTestApp.
	 */
	private Apps targetApp = null;

	/**
	 * Launcher built for targetMobile; testIP replaces it with a launcher for whichever device it
	 * tests.
	 */
	private ILauncher mobileLauncher = null;
	/**
	 * Gates resourceChanged: edits are pushed only while true. isCanceled cancels the caller's
	 * monitor once it turns false.
	 */
	private boolean isRunning = false; 
	/**
	 * runDevice clears it; while it is true, pushSingleResource returns before processing or
	 * pushing anything.
	 */
	private boolean isDebug = false;

	/**
	 * Static and shared by all instances: project location path mapped to the files listed under
	 * "unpackage" in that project's manifest, filled by getNewManifestJSonFile and read by
	 * isSpecName.
	 */
	private static HashMap<String, Set<File>> unpackageFiles = new HashMap<String, Set<File>>();

	/**
	 * Raw map set through setRunEnv; only its "IPAddress" entry is read, by
	 * getRemoteDebugIPAddress.
	 */
	private Map runEnv =  null;

	/**
	 * Static hook set through setAutoTransfor; getNewLaunchFile asks it for the script file name
	 * to inject.
	 */
	private static IAutoTransfor autoTransfor;
	
	private String id;

	/**
	 * Registers this instance as console listener under id; printlnToConsole later finds its
	 * message queue by this instance.
	 */
	public HMobileDeviceLauncher(String id){
		this.id=id;
		ConsoleTools.addConsoleListener(id, this);
	}

	public void setRunning(boolean running) {
		this.isRunning = running;
	}
	protected void addDebugScript(File resourcePath) {}

	protected void startNestedServer(){}
	
	public void debugDevice(Project project, IProgressMonitor monitor) {

	}

	/**
	 * Order matters: mark running, register with the manager, build the launcher, add listeners,
	 * then fetch the test app. A null device closes the console; a null app returns with nothing
	 * printed. Every failure after that is printed and ends the session through consoleStoped.
	 */
	public void runDevice(Mobile mobile, Project project) {
		isDebug = false;

		if (mobile == null) {
			closeConsole();
			return;
		}
		setRunning(true);
		DefaultMobileManager.getInstance().running(project, mobile);
		targetMobile = mobile;
		mobileLauncher = LauncherFactory.buildLauncher(mobile);
		mobileLauncher.addLauncherListener(this);
		DefaultMobileManager.getInstance().addMobileListener(this);
		this.targetApp = mobileLauncher.getTestApp(project);
		if(this.targetApp == null){
			return;
		}
		// Checked only when the app reports an inner version. For Android or iPhone targets, a
		// version that differs from the standard base's value prints a compatibility warning, but
		// the run continues.
		if(StringUtil.isNotBlank(this.targetApp.getInnerVersion())){
			if(targetMobile.getPlatform() == Platform.ANDROID 
					&& !targetApp.getInnerVersion().equals(LauncherTools.ANDROID_BASE_INNER_VERSION)){
				printlnToConsole("当前使用的自定义基座的SDK版本为："+targetApp.getInnerVersion()+"，标准运行基座的SDK版本为："+LauncherTools.ANDROID_BASE_INNER_VERSION+"，SDK版本不一致，可能有兼容问题，请及时制作新版自定义基座", new OperateException(""));
			}
			if(targetMobile.getPlatform() == Platform.IPHONE 
					&& !targetApp.getInnerVersion().equals(LauncherTools.IPHONE_BASE_INNER_VERSION)){
				printlnToConsole("当前使用的自定义基座的SDK版本为："+targetApp.getInnerVersion()+"，标准运行基座的SDK版本为："+LauncherTools.IPHONE_BASE_INNER_VERSION+"，SDK版本不一致，可能有兼容问题，请及时制作新版自定义基座", new OperateException(""));
			}
		}

		this.targetApp.setAppName(project.getAppName());
		try {
			if(mobile.getPlatform()==Platform.IOS_SIMULATOR){
				printlnToConsole("正在启动模拟器...");
			}else{
				printlnToConsole(Messages.HMobileDeviceLauncher_Connection_1);
			}
			setupConnection(mobileLauncher, mobile);
			installApplication(false);
			// Stopping first makes the following start launch a fresh instance, with the logger
			// attached.
			stopApp();
			startApp(true);
		} catch (OperateException e) {
			printlnToConsole(e.getMessage(),e);
			consoleStoped();
		} catch (Exception e){
			printlnToConsole("运行失败，失败原因："+e.getMessage(), new OperateException(""));
			consoleStoped();
		}
	}

	/**
	 * nvue调试：把调试地址写入__nvue_debug__文件推送到手机端，然后重启应用
	 */
	public void weexDebug(Mobile mobile, Project project,String ip, String port, String channelId,List<String> ips){
		// Fills targetMobile, mobileLauncher and targetApp when they are missing, so this works
		// even if no run call came first on this instance.
		try {
			if(targetMobile == null){
				targetMobile = mobile;
			}
			if(mobileLauncher == null){
				mobileLauncher = LauncherFactory.buildLauncher(targetMobile);
			}
			//targetApp为空时重新获取
			if(targetApp == null){
				targetApp = mobileLauncher.getTestApp(project);
			}
			JsonObject json = new JsonObject();
			if(!ips.isEmpty()){
				ips.remove(ip);
			}
			if(!ips.isEmpty()){
				for(String str: ips){
					if(StringUtil.isBlank(str)){
						continue;
					}
					ip = ip+","+str;
				}
			}
			
			json.addProperty("ip", ip);
			// A port that is not a number throws NumberFormatException, which the generic catch
			// reports as a run failure.
			json.addProperty("port", Integer.valueOf(port));
			json.addProperty("channelId", channelId);
			Gson gson = new Gson();  
			String content = gson.toJson(json);
			String tmpPath = LauncherTools.getTmpPath();
			File nvueDebugFile = new File(tmpPath,"__nvue_debug__");
			FileUtils.writeStringToFile(nvueDebugFile, content, Charset.forName("UTF-8"));
			String path = nvueDebugFile.getAbsolutePath();
			// The flush flag is set before the debug file is pushed under the name __nvue_debug__.
			targetApp.setNeedSendFlush(true);
			mobileLauncher.pushResource(targetApp, path, path,nvueDebugFile.getName());
			Thread.sleep(3000);
			// Android gets a stop and start with the restart flag set only around them. Other
			// platforms go through restartApp(false), which sends a restart command for
			// isUniAppVue projects.
			if(mobile.getPlatform() == Platform.ANDROID){
				targetApp.setRestart(Boolean.TRUE);
				stopApp();
				startApp(false);
				targetApp.setRestart(Boolean.FALSE);
			}else{
				restartApp(false);
			}
			
			printlnToConsole("启动调试影响HBuilderX和App端的运行性能，请勿将调试状态的流畅度作为真实产品参照");
		} catch (OperateException e) {
			printlnToConsole(e.getMessage(),e);
			consoleStoped();
		}  catch (Exception e){
			printlnToConsole("运行失败，失败原因："+e.getMessage(), new OperateException(""));
			consoleStoped();
		}
	}
	
	/**
	 * Same setup as runDevice, but without the inner-version warning and without touching isDebug.
	 * The app is stopped before the project-type check, so for types other than uni-app or quick
	 * app it stays stopped and an error is printed.
	 */
	public void debugDevice(Mobile mobile, Project project, String proxyinfo) {
		if (mobile == null) {
			closeConsole();
			return;
		}
		setRunning(true);
		DefaultMobileManager.getInstance().running(project, mobile);
		targetMobile = mobile;
		mobileLauncher = LauncherFactory.buildLauncher(mobile);
		mobileLauncher.addLauncherListener(this);
		DefaultMobileManager.getInstance().addMobileListener(this);
		this.targetApp = mobileLauncher.getTestApp(project);
		if (this.targetApp == null) {
			return;
		}

		this.targetApp.setAppName(project.getAppName());
		try {
			if(mobile.getPlatform()==Platform.IOS_SIMULATOR){
				printlnToConsole("正在启动模拟器...");
			}else{
				printlnToConsole(Messages.HMobileDeviceLauncher_Connection_1);
			}
			setupConnection(mobileLauncher, mobile);
			installApplication(false);
			stopApp();
			if (project.isUniApp() || project.isQuickApp()) {
				debugApp(true, proxyinfo);
			} else {
				printlnToConsole("目前仅uniapp/快应用支持调试", new OperateException(""));
			}

		} catch (OperateException e) {
			printlnToConsole(e.getMessage(), e);
			consoleStoped();
		} catch (Exception e) {
			printlnToConsole("运行失败，失败原因：" + e.getMessage(), new OperateException(
					""));
			consoleStoped();
		}
	}

	/**
	 * A stopped session cancels the monitor. A canceled monitor is marked done and reported as
	 * true, so callers can bail out in one check.
	 */
	protected boolean isCanceled(IProgressMonitor monitor) {
		if (!isRunning) {
			monitor.setCanceled(true);
		}
		if (monitor.isCanceled()) {
			monitor.done();
			return true;
		}
		return false;
	}

	public void restartApp() throws OperateException {
		restartApp(true);
	}
	
	/**
	 * isUniAppVue projects are restarted by a command to the running app, with a hint that depends
	 * on whether a custom base is in use. Other uni-app and quick app projects are started without
	 * a stop; all remaining projects are stopped, then started.
	 */
	public void restartApp(boolean startLogger) throws OperateException{
		
		if(targetApp.getProject().isUniAppVue()){
			if(DefaultMobileManager.isCustom()){
				printlnToConsole("正在重启，如手机上自定义基座App未启动，请手动启动...", null);
			}else{
				printlnToConsole("正在重启，如手机上HBuilder调试基座未启动，请手动启动...", null);
			}
			mobileLauncher.sendRestartCmd(targetApp);
			return;
		}
		if(!targetApp.getProject().isQuickApp() && !targetApp.getProject().isUniApp()){
			stopApp();
		}
		startApp(startLogger);
		
	}
	public void debugRefreshApp() throws OperateException{
		// The debug-refresh flag is true only around sendRestartCmd, so the same command acts as a
		// hot refresh. Other project types do nothing here.
		if(targetApp.getProject().isUniAppVue()){
			printlnToConsole("正在热刷新，如刷新失败，请点击控制台工具栏上的【重启应用图标】", null);
			targetApp.setDebugRefresh(true);
			mobileLauncher.sendRestartCmd(targetApp);
			targetApp.setDebugRefresh(false);
		}
		
	}
	public void wirteRefreshFile(String targetPath, String[] refrences) {
		// Returns early only when the path is blank and there are no references; a non-blank path
		// with an empty array still goes to the launcher. Duplicate references collapse in the
		// set, and launcher errors only reach the stack trace.
		if (StringUtil.isBlank(targetPath) && refrences.length < 1)
			return;
		Set<String> set = new HashSet<>();
		for (String refrence : refrences) {
			set.add(refrence);
		}

		try {
			mobileLauncher.wirteRefreshFile(targetApp, targetPath, set);
		} catch (OperateException e) {
			e.printStackTrace();
		}
	}
	public void startApp(boolean startLogger) throws OperateException{
		// The log is attached after the start, and only when asked.
		mobileLauncher.startApplication(targetApp);
		if (startLogger)
			mobileLauncher.getApplicationLog(targetApp);
	}
	public void debugApp(boolean startLogger, String proxyinfo) throws OperateException{
		mobileLauncher.debugApplication(targetApp, proxyinfo);
		if (startLogger)
			mobileLauncher.getApplicationLog(targetApp);
	}
	public void stopApp() throws OperateException{
		mobileLauncher.stopApplication(targetApp);
	}
	
	private void setupConnection(ILauncher launcher, Mobile selectedMobile) throws OperateException {
		
		// Records the device as current in the manager before connecting, so it is set even if
		// connect throws.
		DefaultMobileManager.setCurrentMobile(selectedMobile);
		launcher.connect(selectedMobile);
	}

	/**
	 * Both shown callers pass false, so addDebugScript is skipped on those paths. If the app
	 * already exists, installation is skipped and deletePackage runs instead; otherwise the base
	 * is installed. Either way the project is then pushed in full.
	 */
	private void installApplication(boolean isDebug) throws OperateException{
		Project project = targetApp.getProject();
		// Without a project the error is printed and nothing is pushed; the exception is built
		// only to mark the message and is not thrown.
		if(project == null){
			String errorMessage = "当前运行的项目不是移动应用项目，无法继续运行。";
			printlnToConsole(errorMessage, new OperateException(errorMessage, true));
			return;
		}
		targetApp.setResourcePath(new File(project.getURI()));
		if(isDebug)
			addDebugScript(targetApp.getResourcePath());
		if(mobileLauncher.isAppExists(targetApp)){
			printlnToConsole("手机端调试基座版本号为"+targetApp.getDispalyVersion()+"，版本号相同，跳过基座更新");
			mobileLauncher.deletePackage(targetApp);
		}else{
			if(DefaultMobileManager.isCustom()){
				printlnToConsole("正在安装手机端自定义基座...");
			}else{
				printlnToConsole(Messages.HMobileDeviceLauncher_Installing_App);
			}
			
			mobileLauncher.installApplication(targetApp);
		}

		pushPackage(null);
	}
	
	public void pushPackage(File manifestFile) throws OperateException{
		pushPackage(manifestFile,false);
	}
	
	/**
	 * The flush flag follows onlyCompile for isUniAppVue projects and for projects that are
	 * neither uni-app nor quick app; for the others it stays false. Only those other projects get
	 * their resource path swapped to a fresh temporary copy made by copyProjectFiles.
	 */
	public void pushPackage(File manifestFile, boolean onlyCompile) throws OperateException{
		printlnToConsole(Messages.HMobileDeviceLauncher_AppInstalled_Synchronizing_Resource);
		Project project = targetApp.getProject();
		boolean needSendFlush = false;
		boolean isUniAppVue = false;
		if(project.isUniAppVue()){
			needSendFlush = onlyCompile;
			isUniAppVue = true;
		}
		
		if(!project.isQuickApp() && !project.isUniApp() && !project.isUniAppVue()){
			needSendFlush = onlyCompile;
			targetApp.setResourcePath(copyProjectFiles(project, mobileLauncher, onlyCompile));
		}

		File configFile = project.getFile("manifest.json");

		// A regenerated manifest is needed only for projects that are not uni-app or quick app,
		// and only on a full sync. The cache warning follows the device's cache state, and any
		// failure becomes a stopping OperateException.
		if( !project.isQuickApp() && !project.isUniApp() && !project.isUniAppVue() && !onlyCompile){
			try{
				mobileLauncher.setNeedWarnCache(this.targetMobile.isCached());
				manifestFile = getNewManifestJSonFile(project,configFile,mobileLauncher);
				
			}catch(Exception e){
				e.printStackTrace();
				throw new OperateException("同步manifest.json失败，失败原因："+e.getMessage(), true);
			}
		}
		
		//appid为空或为临时id、或指定了启动页时，改写编译目录下的manifest.json
		try {
			// Edits the manifest.json in the compile directory. A blank or "__UNI__temp__" appid
			// sets "id" to "__UNI__temp__"; a page path sets plus.arguments to a JSON string, e.g.
			// path "pages/a/a" with query "id=1" gives {"pathName":"pages/a/a","query":"id=1"}.
			// Errors here are only printed to the stack trace, and the push still runs.
			if(isUniAppVue){
				if(StringUtil.isBlank(project.getAppid()) || project.getAppid().equals("__UNI__temp__")
						|| StringUtil.isNotBlank(project.getPagePath())){
					String compilePath = project.getCompilePath();
					File cManifestFile = new File(compilePath,"manifest.json");
					JsonElement jsonElement = new JsonParser().parse(FileUtils.readFileToString(cManifestFile, Charset.forName("UTF-8")));
					JsonObject json = jsonElement.getAsJsonObject();
					if(StringUtil.isBlank(project.getAppid()) || project.getAppid().equals("__UNI__temp__")){
						String idKey = "id";
						json.remove(idKey);
						json.addProperty(idKey, "__UNI__temp__");
					}
					if(StringUtil.isNotBlank(project.getPagePath())){
						JsonElement plusJsonElement = json.get("plus");
						String argumentsKey = "arguments";
						JsonObject plusJsonObject = plusJsonElement.getAsJsonObject();
						String argumentsValue = "{\"pathName\":\""+project.getPagePath()+"\",\"query\":\""+project.getPageQuery()+"\"}";
						plusJsonObject.remove(argumentsKey);
						plusJsonObject.addProperty(argumentsKey, argumentsValue);
					}
					Gson gson = new Gson();  
					String content = gson.toJson(json);  
					FileUtils.writeStringToFile(cManifestFile, content, Charset.forName("UTF-8"));
				}				
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		  
		// The flag is reset in finally, so later pushes start with false even when the push
		// throws.
		try{
			targetApp.setNeedSendFlush(needSendFlush);
			mobileLauncher.pushPackage(targetApp);
		}finally{
			targetApp.setNeedSendFlush(false);
		}
		printlnToConsole("同步手机端程序文件完成");
		


	}
	
	/**
	 * Replaces this session's mobileLauncher as a side effect; a failed connection returns an
	 * empty string instead of throwing.
	 */
	public  String testIP(List<String> ips, Mobile selectedMobile){
		mobileLauncher = LauncherFactory
				.buildLauncher(selectedMobile);
		try {
			setupConnection(mobileLauncher, selectedMobile);
			return mobileLauncher.testIp(ips);
		} catch (OperateException e) {
			return "";
		}
		
	}
	
	/**
	 * 在启动页前插入脚本引用，写入临时文件后推送到手机端
	 */
	public File getNewLaunchFile(Project project, File configFile, ILauncher launcher){
		// Reads launch_path from the config and puts a script tag in front of the launch page. The
		// tag points at the autoTransfor script, with a path relative to the launch page. The
		// result is written to the temp directory under the same name and pushed to launch_path.
		// Returns the original launch file, or null if it is missing or on any error, including a
		// null autoTransfor.
		try{
		Gson gs = new Gson();
		ManifastConfiguration appconfig = gs.fromJson(FileUtils.readFileToString(configFile,Charset.forName("UTF-8")), ManifastConfiguration.class);
		String launchPath = appconfig.getLaunch_path();
		File launchFile = project.getFile(launchPath);
		if(launchFile != null && launchFile.exists()){
			String rPath = URIUtils.relativeURI(launchPath, getAutoTransfor().getSpecJsFileName());
			String charset  = "UTF-8";
			String launchContent =  FileUtils.readFileToString(launchFile, charset);
			launchContent = "<script type=\"text/javascript\" src=\""+rPath+"\"></script>\r\n"+launchContent;
			File tempFile = new File(LauncherTools.getTmpPath(), launchFile.getName());
			FileUtils.writeStringToFile(tempFile, launchContent, charset);
			String releasePath = tempFile.getAbsolutePath();
			launcher.pushResource(targetApp, releasePath, releasePath, launchPath);
			return launchFile;
		}
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * uni-app and quick app projects get the config back unchanged; a null config gives null.
	 * Otherwise ramcachemode is "enable" with the cache warning off when the device is cached, and
	 * "debugdisable" with the warning on when it is not. Defaults are then filled in and the
	 * result is written to the temp directory as manifest.json.
	 */
	private File getNewManifestJSonFile(Project project, File configFile, ILauncher launcher) throws JsonSyntaxException, IOException, CoreException{
		 if(project.isQuickApp() || project.isUniApp())
			 return configFile;
			
		if(configFile != null){
			Gson gs = new Gson();
			ManifastConfiguration appconfig = gs.fromJson(FileUtils.readFileToString(configFile, Charset.forName("UTF-8")), ManifastConfiguration.class);
			if(appconfig != null && appconfig.getPlus() != null){
				if(targetMobile.isCached()){
					appconfig.getPlus().setRamcachemode("enable");
					launcher.setNeedWarnCache(false);

				}else{
					appconfig.getPlus().setRamcachemode("debugdisable");
					launcher.setNeedWarnCache(true);
				}
				
			}
			targetApp.setAppName(appconfig.getAppName());
			JsonObject appConfigJson = ManifastConfigurationVerification.setDefaultValues(appconfig,configFile, project, 
					ManifastConfigurationVerification.VerificationPlatform.ALL, false, true);
			Set<File> projectUnpackageFiles = new HashSet<File>();
			try{
				// Only string entries of "unpackage" are kept, resolved under the project
				// location. The map entry is replaced only when the key exists, so a manifest
				// without it leaves any earlier set for that project in place.
				if(appConfigJson.has("unpackage")){
					JsonArray array = appConfigJson.getAsJsonArray("unpackage");
					String projectPath = project.getLocation();
					if(array != null && array.size()>0){
						for(JsonElement jsonElement: array){
							if(jsonElement.isJsonPrimitive()){
								projectUnpackageFiles.add(new File(projectPath, jsonElement.getAsString()));
							}
						}
					}
					unpackageFiles.put(projectPath, projectUnpackageFiles);
				}
				// "dependencies" is removed before writing, so that section is never sent to the
				// device.
				appConfigJson.remove("dependencies");
			}catch(Exception e){
				e.printStackTrace();
			}
			String content = gs.toJson(appConfigJson);  
			String tmpPath = LauncherTools.getTmpPath();
			File file = new File(tmpPath,MANIFEST_JSON.substring(1));
			FileUtils.writeStringToFile(file, content, Charset.forName("UTF-8"));
			return file;
		}
		return null;
	}

	
	protected String getRemoteDebugIPAddress(){
		String result = "127.0.0.1";
		if(runEnv != null){
			if(runEnv.get("IPAddress") != null)
				result = runEnv.get("IPAddress").toString();
		}
		if("127.0.0.1".equals(result)){
			Enumeration<NetworkInterface> netInterfaces = null; 
			try {
				netInterfaces = NetworkInterface.getNetworkInterfaces();
				while (netInterfaces.hasMoreElements()) {
					NetworkInterface ni = netInterfaces.nextElement();

					Enumeration<InetAddress> ips = ni.getInetAddresses();
					while(ips.hasMoreElements()){
						InetAddress address = ips.nextElement();
						if(address.getHostAddress().indexOf(".")>0){
							if(!"127.0.0.1".equals(address.getHostAddress()))
								return address.getHostAddress();
						}
					}
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}  
		}
		return result;
	}
	
	
	/**
	 * Does nothing before a launcher exists; the flush flag is true only during this batch push.
	 */
	public void pushResources(String[] changeFiles) throws OperateException{
		if(mobileLauncher != null){
			try{
				printlnToConsole(Messages.HMobileDeviceLauncher_AppInstalled_Synchronizing_Resource);
				targetApp.setNeedSendFlush(true);
				mobileLauncher.pushResources(targetApp, changeFiles);
				printlnToConsole("同步手机端程序文件完成");
			}finally{
				targetApp.setNeedSendFlush(false);
			}
		}
	}
	
	/**
	 * Pushes or deletes one changed file on the device. Files outside the project root, filtered
	 * names and spec files are ignored. Processor output takes precedence over the raw file, and a
	 * JavaScript change in a wap2app project also re-pushes manifest.json and restarts the app.
	 */
	private void pushSingleResource(Project project, File resource,boolean isDelete) {
		if(resource == null)
			return;
		final File projectFile;
		final String srcRootPath;
		if (project != null) {
			projectFile = new File(project.getLocation());
			srcRootPath = projectFile.getAbsolutePath();
		} else {
			return;
		}
		if (mobileLauncher != null) {
			try {
				String resourcePath = resource.getAbsolutePath();
				
				// Plain prefix test on absolute paths.
				if(!resourcePath.startsWith(srcRootPath))
					return;
				
				//包含隐藏文件及一些特殊文件，不处理；编译的源文件交给处理器
				if(isSpecName(projectFile, resource, !ProjectProcessors.isSource(resource))){
					return;
				}
				
				String relativePath = URIUtils.relativeLocation(resourcePath, srcRootPath);
				if (StringUtil.isBlank(relativePath)) {
					return;
				}
				relativePath = relativePath.replace("\\", "/");
				
				if(isSpecFile(relativePath)){
					return;
				}
				
				// A manifest.json edit that is not a deletion is swapped for the regenerated temp
				// manifest, except in uni-app or quick app projects, which push the file as is.
				boolean isManifest = StringUtil.isNotBlank(relativePath)
						&& relativePath.equals(MANIFEST_JSON) && !isDelete;
				if(isManifest && !project.isQuickApp() && !project.isUniApp()){
					File file = null;
					try{
						file = getNewManifestJSonFile(project,resource,mobileLauncher);
					}catch(Exception e){
						e.printStackTrace();
						throw new OperateException("同步manifest.json失败，失败原因："+e.getMessage(), true);
					}
					if(file != null && file.exists()){
						resourcePath = file.getAbsolutePath();	
					}
				}
				//调试模式下不同步单个文件
				if(isDebug){
					return;
				}
				// Processor errors are printed, but the sync goes on.
				ProcessorResult result = ProjectProcessors.processorFileInProject(project, resource, IProjectProcessor.Profile.DEVELOPMENT);
				for (String error : result.errors) {
					printlnToConsole(error, new OperateException(""));
				}
				boolean hasJS = false;
				// With processor output, every existing compiled file is pushed under its relative
				// path. A deletion removes the processor's deleteDestFile. The raw file itself is
				// pushed only when it is neither a compile source nor one of the outputs.
				if (!result.isEmpty()) {
					boolean isCompileSrcFile = false;
					for (String compileSrcFile : result.compileSrcFiles) {
						File srcFile = new File(result.srcDir, compileSrcFile);
						if (srcFile.equals(resource)) {
							isCompileSrcFile = true;
							break;
						}
					}

					boolean isCompileDestFile = false;
					for (String compileDestFile : result.compileDestFiles) {
						File destFile = new File(result.destDir, compileDestFile);
						if (!destFile.exists()) {
							continue;
						}
						// An output name resolved under srcDir that equals the edited file means
						// the edited file is itself a compiled output, so it is not pushed a
						// second time.
						if (!isCompileDestFile && new File(result.srcDir, compileDestFile).equals(resource)) {
							isCompileDestFile = true;
						}
						String destPath = destFile.getAbsolutePath().replace("\\", "/");
						String destRelativePath = compileDestFile.replace("\\", "/");
						printlnToConsole(Messages.HMobileDeviceLauncher_Synchronizing + destRelativePath + Messages.HMobileDeviceLauncher_File);
						mobileLauncher.pushResource(targetApp, destPath, destPath, destRelativePath);
						printlnToConsole("文件" + destRelativePath + "同步完成");
						// hasJS only ever moves from false to true, so one JavaScript push is
						// enough to trigger the wap2app step below.
						hasJS = isJsFile(destPath, hasJS);
					}

					if (isDelete && StringUtil.isNotBlank(result.deleteDestFile)){
						resourcePath = new File(result.srcDir, result.deleteDestFile).getAbsolutePath().replace("\\", "/");
						relativePath = result.deleteDestFile;
						printlnToConsole(Messages.HMobileDeviceLauncher_Synchronizing + relativePath + Messages.HMobileDeviceLauncher_File);
						mobileLauncher.deleteResource(targetApp, resourcePath, relativePath);
						printlnToConsole("文件" + relativePath + "同步完成");
						hasJS = isJsFile(resourcePath, hasJS);
					}else if((!isDelete) && (!isCompileSrcFile) && (!isCompileDestFile)) {
						printlnToConsole(Messages.HMobileDeviceLauncher_Synchronizing + relativePath + Messages.HMobileDeviceLauncher_File);
						mobileLauncher.pushResource(targetApp, resourcePath, resourcePath, relativePath);
						printlnToConsole("文件" + relativePath + "同步完成");
						hasJS = isJsFile(resourcePath, hasJS);
					}
					
					// Source maps are stored by file name in the shared ILauncher.sourceMap, which
					// transSourceMapLog looks up.
					for (String sourceMapFilePath : result.sourceMapFiles) {
						File sourceMapFile = new File(result.destDir, sourceMapFilePath);
						if (!sourceMapFile.exists()) {
							continue;
						}
						ILauncher.sourceMap.put(sourceMapFile.getName(), IOUtil.read(new FileInputStream(sourceMapFile)));
					}
				} else {
					// With no processor output, the raw file is pushed, or removed when it no
					// longer exists.
					printlnToConsole(Messages.HMobileDeviceLauncher_Synchronizing + relativePath + Messages.HMobileDeviceLauncher_File);
					if(isDelete){
						mobileLauncher.deleteResource(targetApp, resourcePath, relativePath);
					}else{
						mobileLauncher.pushResource(targetApp, resourcePath, resourcePath, relativePath);
					}
					printlnToConsole("文件" + relativePath + "同步完成");
					hasJS = isJsFile(resourcePath, hasJS);
				}
				if (isManifest) {
					printlnToConsole("修改manifest.json可能需要重新运行真机运行，因为该文件是App基础配置文件。",null);
				}
				// For wap2app projects, any pushed JavaScript file leads to a regenerated
				// manifest.json being pushed, followed by a restart command.
				if(hasJS && project != null && project.isWap2AppProject()){
					File file = null;
					try{
						file = getNewManifestJSonFile(project,project.getFile(MANIFEST_JSON),mobileLauncher);
					}catch(Exception e){
						e.printStackTrace();
						throw new OperateException("同步manifest.json失败，失败原因："+e.getMessage(), true);
					}
					if(file != null && file.exists()){
						String manifestPath = file.getAbsolutePath();
						mobileLauncher.pushResource(targetApp, manifestPath, manifestPath, MANIFEST_JSON);
					}
					printlnToConsole("注：配置规则变化，正在重启wap2app项目",null);
					mobileLauncher.sendRestartCmd(targetApp);
				}
			} catch (OperateException e) {
				e.printStackTrace();
				printlnToConsole(e.getMessage(), e);
				if(e.isNeedStop())
					consoleStoped();
			} catch (Exception e){
				e.printStackTrace();
				printlnToConsole("同步失败，失败原因："+e.getMessage(), new OperateException(""));				
			}
		}
	}
	/**
	 * Sticky OR: a true hasJS is returned unchanged; otherwise the path is tested for a ".js"
	 * ending in any case, so "A/B.JS" gives true.
	 */
	public boolean isJsFile(String resourcePath, boolean hasJS) {
		if(!hasJS)
			hasJS = StringUtil.isNotBlank(resourcePath) && resourcePath.toLowerCase().endsWith(".js");
		return hasJS;
	}

	//是否为版本控制或IDE配置文件，这些文件应被忽略
	public static boolean isSpecFile(String line) {
		if(StringUtil.isBlank(line)){
			return false;
		}
		// Substring matches in both separator styles, so the directory names need separators
		// around them. "/.git/config" matches but ".git/config" does not, and "/.project" also
		// matches "/.projectx".
		return line.contains("/.svn/")
				|| line.contains("\\.svn\\")
				|| line.contains("/.git/")
				|| line.contains("\\.git\\")
				|| line.contains("/.settings/")
				|| line.contains("\\.settings\\")
				|| line.contains("/.project")
				|| line.contains("\\.project");
	}



	/**
	 * 拷贝选中的项目资源文件到tmp目录
	 * 
	 * @param onlyCompile 是否只复制编译文件
	 */
	public File copyProjectFiles(Project project, ILauncher mobileLauncher, boolean onlyCompile) throws OperateException {
		// The temp directory is wiped and recreated even when onlyCompile is true. A full copy
		// filters names through isSpecName, runs the processors in place on the copy and stores
		// their source maps. The compile directory is then copied over the same directory,
		// replacing files with the same names, and every failure becomes an OperateException with
		// the original message.
		final File f = new File(project.getLocationURI());
		File tmp = new File(LauncherTools.getTmpPath());
		
		if(tmp.exists()){
			FileUtils.deleteQuietly(tmp);
		}
		tmp.mkdirs();
			try {
				if(!onlyCompile){
					FileUtils.copyDirectory(f, tmp, new FileFilter() {
						
						@Override
						public boolean accept(File pathname) {		
							if(isSpecName(f,pathname, false)){
								return false;
							}
							return true;
						}
					});
					ProcessorResult result = ProjectProcessors.processorProject(project, tmp,tmp,true,IProjectProcessor.Profile.DEVELOPMENT);
					for (String error : result.errors) {
						printlnToConsole(error, new OperateException(""));
					}
					if (!result.isEmpty()) {
						for (String sourceMapFilePath : result.sourceMapFiles) {
							File sourceMapFile = new File(result.destDir, sourceMapFilePath);
							if (!sourceMapFile.exists()) {
								continue;
							}
							ILauncher.sourceMap.put(sourceMapFile.getName(), IOUtil.read(new FileInputStream(sourceMapFile)));
						}
					}
				}
				
				String compilePath  = project.getCompilePath();
				if(StringUtil.isNotBlank(compilePath)){
					File compileFile = new File(project.getCompilePath());
					if(compileFile.exists())
						FileUtils.copyDirectory(compileFile, tmp, new FileFilter() {
							
							@Override
							public boolean accept(File pathname) {		
								if(isSpecName(compileFile,pathname, false)){
									return false;
								}
								return true;
							}
						});
				}
				
	
			} catch (Throwable e) {
				throw new OperateException(e.getMessage());
			}

		return tmp;
	}

	public static String transSourceMapLog(String message,
			Map<String, String> sourceMap) {
		try{
			// Frames that mention <anonymous> are dropped entirely by returning an empty string.
			if(StringUtil.isNotBlank(message) && message.contains("<anonymous>")){
				return "";
			}
			// The first form is "at <path>:<line>"; e.g. "at pages/index.js:12" gives path
			// "pages/index.js", line 12 and column 0. Its path holds no space or "(", so a frame
			// "at f (<path>:<line>:<col>)" is left to the second form, tried only if this one finds
			// nothing.
			Pattern p = Pattern.compile("at(\\s+)([^\\s(]*):(\\d+)");
			Matcher m = p.matcher(message);
			String filePath = "";
			int lineNum = 0, rowNum = 0;
			boolean matched = false;
			if(m.find()){
				filePath = m.group(2);
				lineNum = Integer.valueOf(m.group(3));
				matched = true;
			}else{
				// Second form, "(<path>:<line>:<col>)"; the greedy path group takes everything up
				// to the last two numbers inside the parentheses.
				p = Pattern.compile("\\((.*):(\\d+):(\\d+)\\)");
				m = p.matcher(message);
				if(m.find() ){
					filePath = m.group(1);
					lineNum = Integer.valueOf(m.group(2));
					rowNum = Integer.valueOf(m.group(3));
					matched = true;
				}
			}
			if(matched){
				// The map is looked up as the frame file's name plus ".map". When that is missing,
				// everything up to the last "=" is cut, so "a=b.js.map" becomes "b.js.map".
				File mapFile = new File(filePath+".map");
				String mapName = mapFile.getName();
				if(!sourceMap.containsKey(mapName)){
					int index = mapName.lastIndexOf("=");
					mapName = mapName.substring(index+1);
				}
				String content = sourceMap.get(mapName);
				if(StringUtil.isNotBlank(content)){
					SourceMap map = new SourceMapImpl(content);
					Mapping mapping = map.getMapping(lineNum-1, rowNum);
					if(mapping != null){
						String newFilePath = mapping.getSourceFileName();
						int newLineNum = mapping.getSourceLine() +1;
						String rowPrefix  = ":"+ rowNum;
						int index = message.lastIndexOf(rowPrefix);
						if(index > 0)
							message = message.substring(0,index);
						message = message.replace(filePath, newFilePath);
						message = message.replace(":"+lineNum, ":"+newLineNum);
						// A frame that begins with "(" gets an "at" prefix instead, and a trailing
						// ")" is removed.
						if(message.trim().startsWith("(")){
							message = message.trim();
							message = message.substring(1, message.length());
							message = " at "+message;
						}
						if(message.endsWith(")")){
							message = message.substring(0,message.length()-1);
						}
					}
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
		return message;
	}
	
	/**
	 * True for names that are never copied or pushed. isSingle adds a list of extensions on top of
	 * the dot names.
	 */
	public static boolean isSpecName(File project,File file,boolean isSingle){
		if(project == null || file == null)
			return false;
		String projectPath = project.getAbsolutePath();
		String filePath = file.getAbsolutePath();
		// Files recorded from the manifest's "unpackage" list match exactly, or by path prefix
		// when the recorded entry is a directory.
		if(unpackageFiles != null && unpackageFiles.containsKey(projectPath)){
			Set<File> fs = unpackageFiles.get(projectPath);
			if(fs != null && fs.contains(file)){
				return true;
			}
			for(File f : fs){
				if(!f.isDirectory())
					continue;
				String dirPath = f.getAbsolutePath();
				if(filePath.startsWith(dirPath)){
					return true;
				}
			}
		}
		
		// For files below the project, the path relative to the project is checked against
		// unpackage/, node_modules/ and every provider's uniCloud root. A Project is built for
		// each call to read those roots.
		int length = projectPath.length();
		if(filePath.length() > length){
			filePath = filePath.substring(length+1);
			filePath = filePath.replace("\\", "/");
			if(filePath.startsWith("unpackage/") || filePath.startsWith("node_modules/") || (
					file.isDirectory() && (filePath.equals("unpackage") || filePath.equals("node_modules")))){
				return true;
			}

			Project pro = new Project(project.getAbsolutePath());
			String[] providers = pro.getUniCloudProviders();
			for(String provider : providers){
				String uniCloud= pro.getUnicloudRoot(provider);
				if(filePath.startsWith(uniCloud)){
					return true;
				}
			}
		}
		
		String fileName = file.getName();
		if(StringUtil.isBlank(fileName))
			return false;
		fileName = fileName.toLowerCase();
		// Both branches compare the lower-cased file name, so ".DS_Store" matches ".ds_store".
		if(isSingle)
			return	fileName.equals(".svn")
						|| fileName.equals(".git")
						|| fileName.equals(".settings")
						|| fileName.equals(".project")
						|| fileName.equals(".ds_store")	
						|| fileName.endsWith(".nvue")
						|| fileName.endsWith(".less")
						|| fileName.endsWith(".sass")
						|| fileName.endsWith(".scss")
						|| fileName.endsWith(".nview")
						|| fileName.endsWith(".map")
						;
					
		else
			return fileName.equals(".svn")
					|| fileName.equals(".git")
					|| fileName.equals(".settings")
					|| fileName.equals(".project")
					|| fileName.equals(".ds_store");
	}

	public void printlnToConsole(String message) {
		
		// Messages are dropped when no queue is registered for this instance.
		MessageQueue queue = ConsoleTools.getMessageQueue(this);
		if (queue != null)
			queue.putMessage(message);
	}

	public void printlnToConsole(String message, OperateException e) {
		MessageQueue queue = ConsoleTools.getMessageQueue(this);
		// Error lines are told apart only by the "CONSOLE_ERROR:" prefix.
		if (queue != null)
			queue.putMessage("CONSOLE_ERROR:" + message);
	}

	public static Mobile handleMobileList() {
		// Takes the first device in the list; with no devices it shows a message and returns null.
		List<Mobile> mobileList = LauncherCore.getMachineList();
		if (mobileList != null && !mobileList.isEmpty()) {

			return mobileList.get(0);
		}
		showMessage(Messages.HMobileDeviceLauncher_No_Phone, 8);
		return null;
	}

	public static void showMessage(String string, int style) {
	}


	public void resourceChanged(Project project, File resource) {
		// Changes in other projects are ignored. A file that no longer exists is treated as a
		// deletion.
		if(!project.getLocation().equals(targetApp.getProject().getLocation()))
			return;
		
		if(isRunning && resource != null){
			pushSingleResource(project, resource,!resource.exists());
		}
		
	
	}

	public void connected(Mobile mobile) {
	}

	public void disConnected(Mobile mobile) {
		// Matches by identity or by uuid. The session stops listening to the manager, then closes
		// the console.
		if (mobile == targetMobile || targetMobile.getUuid().equals(mobile.getUuid())) {
			DefaultMobileManager.getInstance().removeMobileListener(this);
			closeConsole();
		}
	}
	/**
	 *  FOR HBUILDER CONSOLE VIEW
	 */
	public void closeConsole() {
		// Sent through the normal message queue, so it needs the queue to still be registered.
		printlnToConsole("EXIT PROCESS FROM JAVA");
	}
	public void stoped(Project project, Mobile mobile) {
		// Only the session's own device closes the console; other devices are ignored.
		if (mobile != null && mobile.getUuid().equals(targetMobile.getUuid())){
			closeConsole();
		}
	}

	public void consoleStarted() {

	}

	public void consoleStoped() {
		// Does nothing when no device was ever set. Otherwise removes the launcher entry for this
		// device's uuid, clears isRunning and tells the manager. It then clears the app log and,
		// last, unregisters from the console.
		if(targetMobile==null){
			return;
		}
		LanguageServer.launchers.remove(targetMobile.getUuid());
		setRunning(false);
		DefaultMobileManager.getInstance().stoped(targetApp.getProject(),targetMobile);
		try {
			mobileLauncher.clearApplicationLog(targetApp);
		} catch (OperateException e) {
			e.printStackTrace();
		}
		ConsoleTools.removeConsoleListener(this);
	}

	public void setRunEnv(Map runEnv){
		this.runEnv = runEnv;
	}
	public static Set<String> getFileReference(Project project, String jsFile) {
		return IndexUtil.getFileReference(project, jsFile);
	}

	public static IAutoTransfor getAutoTransfor() {
		return autoTransfor;
	}

	public static void setAutoTransfor(IAutoTransfor at) {
		autoTransfor = at;
	}
	public static void openPerspective(){
		
	}

	public boolean supportHotRefresh(){
		// A missing app or empty inner version means no hot refresh.
		if (targetApp == null || StringUtil.isEmpty(targetApp.getInnerVersion()))
			return false;
		return targetApp.getInnerVersion().compareTo("1.9.9.72786") >= 0;
	}
}
