/*
 * Builds an installable app package (a .wgt zip) or a code-only export from a project folder. For
 * packaging, makePackage fills the manifest model with signing settings from the request and
 * prunes plugins whose modules are not declared. It turns the model into a JSON tree, copies the
 * project files through copyPackageResources, and copies certificates, icons, splash images and
 * storyboards into a .manifest folder under generated names, writing those names back into the
 * JSON tree. For uni-app vue projects it also checks and copies native plugins, then writes
 * manifest.json, zips the staging tree and enforces a size limit. export reuses the same pruning
 * and copy steps but drops the distribute section.
 */
package com.prirovio.pack.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.prirovio.core.mobile.model.Distribute;
import com.prirovio.core.mobile.model.Icons;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.model.Plus;
import com.prirovio.core.mobile.model.SplashScreen;
import com.prirovio.core.mobile.model.android.AndroidIcon;
import com.prirovio.core.mobile.model.android.AndroidSplashScreen;
import com.prirovio.core.mobile.model.android.GoogleProfile;
import com.prirovio.core.mobile.model.ios.AppleProfile;
import com.prirovio.core.mobile.model.ios.IOSIcon;
import com.prirovio.core.mobile.model.ios.IOSSplashScreen;
import com.prirovio.core.mobile.model.ios.IPadIcon;
import com.prirovio.core.mobile.model.ios.IPadSplashScreen;
import com.prirovio.core.mobile.model.ios.IPhoneIcon;
import com.prirovio.core.mobile.model.ios.IPhoneSplashScreen;
import com.prirovio.core.mobile.model.permission.Permission;
import com.prirovio.core.mobile.model.plugins.IGexinICon;
import com.prirovio.core.mobile.model.plugins.IGexinPush;
import com.prirovio.core.mobile.model.plugins.IGexinPushICon;
import com.prirovio.core.mobile.model.plugins.IGexinSmallICon;
import com.prirovio.core.mobile.model.plugins.Plugins;
import com.prirovio.core.mobile.model.plugins.Push;
import com.prirovio.core.mobile.model.plugins.UniPush;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification;
import com.prirovio.core.utils.ReflectUtils;
import com.prirovio.core.utils.ZipUtils;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;
import com.prirovio.launcher.tools.LauncherTools;
import com.prirovio.nview.IProjectProcessor;
import com.prirovio.nview.ProjectProcessors;

import io.dcloud.core.logging.IdeLog;
import io.dcloud.core.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.CoreException;

/**
 * 应用打包辅助类
 */
public class PackageMaker {

	/**
	 * Name of the folder inside the appid folder that receives copied certificates and images; the
	 * JSON tree records only the bare generated file name, not this folder.
	 */
	protected static final String MANIFAST_DIR_NAME = ".manifest";

	// 权限
	private static final String[] Default_Permissions = {
			// 音频录音
			"<uses-permission android:name=\"android.permission.RECORD_AUDIO\"/>",
			"<uses-permission android:name=\"android.permission.MODIFY_AUDIO_SETTINGS\"/>",
			
			// 摄像头
			"<uses-permission android:name=\"android.permission.CAMERA\"/>",
			"<uses-permission android:name=\"android.permission.FLASHLIGHT\"/>",
			"<uses-feature android:name=\"android.hardware.camera.autofocus\"/>",
			"<uses-permission android:name=\"android.permission.WRITE_EXTERNAL_STORAGE\"/>",
			"<uses-feature android:name=\"android.hardware.camera\"/>",

			// 通讯
			"<uses-permission android:name=\"android.permission.WAKE_LOCK\"/>",
			"<uses-permission android:name=\"android.permission.VIBRATE\"/>",
			"<uses-permission android:name=\"android.permission.CALL_PHONE\"/>",
			// 联网
			"<uses-permission android:name=\"android.permission.INTERNET\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_COARSE_LOCATION\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_FINE_LOCATION\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_WIFI_STATE\"/>",
			"<uses-permission android:name=\"android.permission.ACCESS_NETWORK_STATE\"/>",
			"<uses-permission android:name=\"android.permission.CHANGE_WIFI_STATE\"/>",
			"<uses-permission android:name=\"android.permission.READ_PHONE_STATE\"/>",
			
			//日志
			"<uses-permission android:name=\"android.permission.READ_LOGS\"/>",
			
			//文件存储
			"<uses-permission android:name=\"android.permission.MOUNT_UNMOUNT_FILESYSTEMS\"/>",
			
			//系统设置
			"<uses-permission android:name=\"android.permission.WRITE_SETTINGS\"/>"
	};

	/**
	 * Matches any character above 0xFF, so it is wider than Chinese: "图" and full-width letters
	 * match, while Latin-1 characters such as "é" (0xE9) do not.
	 */
	static protected final String chineseRegEx = "[^\\x00-\\xff]";
	/**
	 * Compiled once and shared by both copy filters in copyPackageResources; each check builds its
	 * own Matcher.
	 */
	static protected final Pattern chinesePattern = Pattern.compile(chineseRegEx);

	/**
	 * Works in a fixed order: fill and copy the model, prune plugins, build the JSON tree, copy
	 * files, rewrite resource paths in the tree, handle native plugins, write manifest.json, zip,
	 * check the size. Returns the .wgt file in the system temp folder, named after the appid.
	 */
	public static File makePackage(final PackageMakeRequest request) throws Exception {
		// The nature and compile path must be set before the isWap2AppProject and isUniAppVue
		// checks below read them.
		Project project = new Project(request.project);
		project.addNature(request.nature);
		project.setCompilePath(request.compilePath);
		// Wap2app projects need the launcher folder; one init attempt is made, and packaging stops
		// if the folder is still unset afterwards.
		if (project.isWap2AppProject()) {
			if (LauncherTools.LAUNCHER_DIR == null) {
				LanguageServer.initLauncher();
			}
			if (LauncherTools.LAUNCHER_DIR == null) {
				throw new Exception("请先下载真机运行插件然后在重新打包！");
			}
		}
		List<PackagePlatform> platforms = PackagePlatform.toEnums(request.platforms);
		String appid = request.manifast.getAppid();

		// Until the Gson round trip below, edits go straight into the request's own manifest
		// object.
		ManifastConfiguration appConfig = request.manifast;

		// Sets the node path on the static LauncherTools, so it stays in effect for later calls
		// too.
		if(StringUtil.isNotBlank(request.nodePath)){
			LauncherTools.setNodePath(request.nodePath);
		}

		// Adds a missing Plus, or a missing Distribute under an existing Plus, before the profile
		// code below writes through getPlus().getDistribute().
		if (appConfig.getPlus() == null) {
			appConfig.setPlus(new Plus());
		} else if (appConfig.getPlus().getDistribute() == null) {
			appConfig.getPlus().setDistribute(new Distribute());
		}
		// Runs before the Gson copy, so the added Android permissions reach the JSON tree.
		if (request.adsOpened) {
			addAdsPermissions(appConfig);
		}
		appConfig.getPlus().setAdid(request.adid);

		// The appid is set for both iOS targets; the certificate, password and provisioning
		// profile are taken only for the App Store target.
		if (platforms.contains(PackagePlatform.IOS_APPSTORE) || platforms.contains(PackagePlatform.IOS_PB)) {
			AppleProfile appleProfile = appConfig.getPlus().getDistribute().getApple();
			if (appleProfile == null) {
				appleProfile = new AppleProfile();
				appConfig.getPlus().getDistribute().setApple(appleProfile);
			}
			appleProfile.setAppid(request.iosAppID);
			if (platforms.contains(PackagePlatform.IOS_APPSTORE)) {
				appleProfile.setPassword(request.iosCertPassword);
				appleProfile.setMobileprovision(request.iosProfile);
				appleProfile.setP12(request.iosCert);
			}

			// iphone only gives "iphone", ipad only gives "ipad", both give "universal"; with
			// neither flag set, devices keeps its earlier value.
			if (request.iphoneEnable && !request.ipadEnable) {
				appleProfile.setDevices("iphone");
			} else if (!request.iphoneEnable && request.ipadEnable) {
				appleProfile.setDevices("ipad");
			} else if (request.iphoneEnable && request.ipadEnable) {
				appleProfile.setDevices("universal");
			}

		}

		// If both Android targets are requested, the Google Play branch wins, because it is tested
		// first.
		if (PackagePlatform.containsAndroid(platforms)) {
			GoogleProfile googleProfile = appConfig.getPlus().getDistribute().getGoogle();
			if (googleProfile == null) {
				googleProfile = new GoogleProfile();
				appConfig.getPlus().getDistribute().setGoogle(googleProfile);
			}
			googleProfile.setPackagename(request.androidPackageName);
			if (platforms.contains(PackagePlatform.ANDROID_GOOGLEPLAY)) {
				googleProfile.setAliasname(request.androidCertAlias);
				googleProfile.setPassword(request.androidCertPassword);
				googleProfile.setKeystore(request.androidCert);
			} else if (platforms.contains(PackagePlatform.ANDROID_TEST)) {
				// Test builds get a fixed keystore value with an empty alias and password instead
				// of the request's certificate.
				googleProfile.setKeystore("html5plus://test");
				googleProfile.setAliasname("");
				googleProfile.setPassword("");
			}
		}

		final boolean debugMode = request.debug;
		final boolean needConfusion = request.needConfusion;

		final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

		// The serialize-and-parse round trip gives a separate model, so pruning and later edits
		// leave request.manifast unchanged.
		String configJson = gson.toJson(appConfig);
		appConfig = gson.fromJson(configJson, ManifastConfiguration.class);
		
		// Uni-app vue projects are packaged from their compile output rather than from the project
		// source folder.
		File projectDir = new File(project.getLocationURI());
		if(project.isUniAppVue()){
			projectDir = new File(project.getCompilePath());
		}
		IdeLog.logTrace(null, MessageFormat.format("开始ZIP项目: {0}", projectDir));
		// The folder name carries the current millisecond time; the whole folder is zipped, so the
		// archive root holds one folder named after the appid.
		File tmp = new File(System.getProperty("java.io.tmpdir") + "/.tmp" + System.currentTimeMillis());

		File zip;
		try {
			if (tmp.exists()) {
				FileUtils.deleteQuietly(tmp);
			}
			tmp.mkdirs();

			// Must run before setDefaultValues, so the JSON tree is built from the model with the
			// plugins already removed.
			removePluginsByModule(appConfig);

			// From here on, every path rewrite goes into this JSON tree; the appConfig model is
			// only read for the original source paths.
			JsonObject appConfigJson = ManifastConfigurationVerification.setDefaultValues(appConfig, new File(
					projectDir, "manifest.json"), project,
					ManifastConfigurationVerification.VerificationPlatform.ALL, false, true, debugMode);

			File appidDir = new File(tmp, appid);
			// The copy also removes the unpackage, dependencies and @wap2app_dev keys from the
			// tree, and confusion when it is not needed, after reading the unpackage list it uses
			// for exclusions.
			appidDir = copyPackageResources(project, needConfusion, projectDir, appidDir , appConfigJson);
			File manifastDir = new File(appidDir, MANIFAST_DIR_NAME);
			manifastDir.mkdirs();

			// Source paths come from the model, while the generated names are written to the
			// matching nodes in the JSON tree.
			Icons icons = appConfig.getPlus().getDistribute().getIcons();
			SplashScreen splashScreen = appConfig.getPlus().getDistribute().getSplashscreen();

			if (platforms.contains(PackagePlatform.IOS_APPSTORE) || platforms.contains(PackagePlatform.IOS_PB)) {

				AppleProfile appleProfile = appConfig.getPlus().getDistribute().getApple();
				if (appleProfile != null) {
					// appleProfile 资源拷贝
					JsonObject appleProfileJson = appConfigJson.getAsJsonObject("plus").getAsJsonObject("distribute")
							.getAsJsonObject("apple");

					// copyFile returns null when the path is blank or does not resolve to an
					// existing file; the JSON then keeps its earlier value. Example:
					// "certs/dev.mobileprovision" becomes "apple-mobileprovision.mobileprovision".
					String fileName = copyFile(project, appleProfile.getMobileprovision(), "apple-mobileprovision", manifastDir);
					if (fileName != null) {
						appleProfileJson.addProperty("mobileprovision", fileName);
					}

					fileName = copyFile(project, appleProfile.getP12(), "apple-private", manifastDir);
					if (fileName != null) {
						appleProfileJson.addProperty("p12", fileName);
					}
				}

				if (icons != null) {

					IOSIcon iosicon = icons.getIos();
					if (iosicon != null) {
						String auto = iosicon.getAuto();
						// The model's auto icon is written to the JSON under the key "appstore",
						// with a file name such as "appstore.png".
						if (auto != null && !"".equals(auto)) {
							JsonObject iOSIconJson = appConfigJson.getAsJsonObject("plus")
									.getAsJsonObject("distribute").getAsJsonObject("icons").getAsJsonObject("ios");

							String fileName = copyFile(project, auto, "appstore", manifastDir);
							if (fileName != null) {
								iOSIconJson.addProperty("appstore", fileName);
							}
						}
						IPhoneIcon iPhoneIcon = iosicon.getIphone();

						if (iPhoneIcon != null) {
							JsonObject iPhoneIconJson = appConfigJson.getAsJsonObject("plus")
									.getAsJsonObject("distribute").getAsJsonObject("icons").getAsJsonObject("ios")
									.getAsJsonObject("iphone");

							// Each non-empty String field of the icon object is copied under
							// "icon-iphone-" plus its serialized name; for example, a field
							// serialized as "app" holding "img/a.PNG" becomes
							// "icon-iphone-app.png".
							copyImageFiles(project, manifastDir, iPhoneIcon, iPhoneIconJson, "icon-iphone-");

						}

						IPadIcon iPadIcon = iosicon.getIpad();

						if (iPadIcon != null) {

							JsonObject ipadIconJson = appConfigJson.getAsJsonObject("plus")
									.getAsJsonObject("distribute").getAsJsonObject("icons").getAsJsonObject("ios")
									.getAsJsonObject("ipad");

							copyImageFiles(project, manifastDir, iPadIcon, ipadIconJson, "icon-ipad-");
						}
					}
				}

				if (splashScreen != null) {

					IOSSplashScreen iosSplashScreen = splashScreen.getIos();
					String iosStyle = splashScreen.getIosStyle();

					if (iosSplashScreen != null) {
						// An empty or "default" style copies per-device splash images,
						// "storyboard" copies one storyboard file, and any other style copies
						// nothing.
						if ("default".equals(iosStyle) || StringUtil.isEmpty(iosStyle)) {
							IPhoneSplashScreen iPhoneSplashScreen = iosSplashScreen.getIphone();

							if (iPhoneSplashScreen != null) {
								JsonObject iPhoneSplashScreenJson = appConfigJson.getAsJsonObject("plus")
										.getAsJsonObject("distribute").getAsJsonObject("splashscreen")
										.getAsJsonObject("ios").getAsJsonObject("iphone");

								copyImageFiles(project, manifastDir, iPhoneSplashScreen, iPhoneSplashScreenJson,
										"splash-iphone-");
							}

							IPadSplashScreen iPadSplashScreen = iosSplashScreen.getIpad();
							if (iPadSplashScreen != null) {
								JsonObject ipadSplashScreenJson = appConfigJson.getAsJsonObject("plus")
										.getAsJsonObject("distribute").getAsJsonObject("splashscreen")
										.getAsJsonObject("ios").getAsJsonObject("ipad");

								copyImageFiles(project, manifastDir, iPadSplashScreen, ipadSplashScreenJson,
										"splash-ipad-");
							}
						} else if ("storyboard".equals(iosStyle)) {
							String storyboard = iosSplashScreen.getStoryboard();
							JsonObject storyboardObject = appConfigJson.getAsJsonObject("plus")
									.getAsJsonObject("distribute").getAsJsonObject("splashscreen").getAsJsonObject("ios");
							// The storyboard name is written only if the copy happened; otherwise
							// the ios node keeps its original value.
							String targetFileName = copyStoryBoard(project, manifastDir, storyboard, "storyboard-ios");
							if (targetFileName != null) {
								storyboardObject.addProperty("storyboard", targetFileName);
							}

						}
					}
				}
			}

			if (PackagePlatform.containsAndroid(platforms)) {

				GoogleProfile googleProfile = appConfig.getPlus().getDistribute().getGoogle();
				if (googleProfile != null) {
					JsonObject googleProfileJson = appConfigJson.getAsJsonObject("plus").getAsJsonObject("distribute")
							.getAsJsonObject("google");

					// The keystore value is rewritten only when it resolves to an existing file;
					// otherwise, as with the test keystore value set earlier, it stays as written.
					String fileName = copyFile(project, googleProfile.getKeystore(), "google-keystore", manifastDir);
					if (fileName != null) {
						googleProfileJson.addProperty("keystore", fileName);
					}
				}

				if (icons != null) {
					AndroidIcon androidIcon = icons.getAndroid();
					if (androidIcon != null) {
						JsonObject androidIconJson = appConfigJson.getAsJsonObject("plus")
								.getAsJsonObject("distribute").getAsJsonObject("icons").getAsJsonObject("android");

						copyImageFiles(project, manifastDir, androidIcon, androidIconJson, "icon-android-");

					}
				}

				if (splashScreen != null) {

					String androidStyle = splashScreen.getAndroidStyle();

					// As on iOS, only an empty or "default" Android style leads to image copies.
					if ("default".equals(androidStyle) || StringUtil.isEmpty(androidStyle)) {

						AndroidSplashScreen androidSplashScreen = splashScreen.getAndroid();
						if (androidSplashScreen != null) {
							JsonObject androidSplashScreenJson = appConfigJson.getAsJsonObject("plus")
									.getAsJsonObject("distribute").getAsJsonObject("splashscreen")
									.getAsJsonObject("android");

							copyImageFiles(project, manifastDir, androidSplashScreen, androidSplashScreenJson,
									"splash-android-");

						}

					}
				}

			}

			// Push icons are copied only if the push plugin survived removePluginsByModule, which
			// clears it when the push module is not declared.
			Plugins plugins = appConfig.getPlus().getDistribute().getPlugins();
			if (plugins != null) {
				Push push = plugins.getPush();
				if (push != null) {
					IGexinPush gexinPush = push.getIgexin();
					if (gexinPush != null) {

						IGexinICon gexinICon = gexinPush.getIcons();
						if (gexinICon != null) {

							IGexinPushICon gexinPushICon = gexinICon.getPush();

							if (gexinPushICon != null) {

								JsonObject gexinPushIConObject = appConfigJson.getAsJsonObject("plus")
										.getAsJsonObject("distribute").getAsJsonObject("plugins")
										.getAsJsonObject("push").getAsJsonObject("igexin").getAsJsonObject("icons")
										.getAsJsonObject("push");
								copyImageFiles(project, manifastDir, gexinPushICon, gexinPushIConObject,
										"icon-igexin-push-");
							}

							IGexinSmallICon gexinSmallICon = gexinICon.getSmall();
							if (gexinSmallICon != null) {
								JsonObject gexinSmallIConObject = appConfigJson.getAsJsonObject("plus")
										.getAsJsonObject("distribute").getAsJsonObject("plugins")
										.getAsJsonObject("push").getAsJsonObject("igexin").getAsJsonObject("icons")
										.getAsJsonObject("small");
								copyImageFiles(project, manifastDir, gexinSmallICon, gexinSmallIConObject,
										"icon-igexin-small-");
							}

						}

					}

					// Unipush uses the same icon classes as igexin; only the JSON path and the
					// file name prefix differ.
					UniPush uniPush = push.getUnipush();
					if (uniPush != null) {
						IGexinICon gexinICon = uniPush.getIcons();
						if (gexinICon != null) {
							IGexinPushICon gexinPushICon = gexinICon.getPush();
							if (gexinPushICon != null) {
								JsonObject gexinPushIConObject = appConfigJson.getAsJsonObject("plus")
										.getAsJsonObject("distribute").getAsJsonObject("plugins")
										.getAsJsonObject("push").getAsJsonObject("unipush").getAsJsonObject("icons")
										.getAsJsonObject("push");

								copyImageFiles(project, manifastDir, gexinPushICon, gexinPushIConObject,
										"icon-unipush-push-");
							}

							IGexinSmallICon gexinSmallICon = gexinICon.getSmall();
							if (gexinSmallICon != null) {
								JsonObject gexinSmallIConObject = appConfigJson.getAsJsonObject("plus")
										.getAsJsonObject("distribute").getAsJsonObject("plugins")
										.getAsJsonObject("push").getAsJsonObject("unipush").getAsJsonObject("icons")
										.getAsJsonObject("small");
								copyImageFiles(project, manifastDir, gexinSmallICon, gexinSmallIConObject,
										"icon-unipush-small-");
							}

						}

					}

				}
			}
			
			// Only uni-app vue projects handle native plugins here; the other copy steps in
			// copyPackageResources skip the project's nativeplugins folder.
			if(project.isUniAppVue()){
				JsonObject plusObject = appConfigJson.getAsJsonObject("plus");
				JsonObject nativePluginsObject = plusObject.getAsJsonObject("nativePlugins");
				if(nativePluginsObject != null){
					// Each key under plus.nativePlugins is a plugin id that maps to the folder
					// nativeplugins/<id> in the project.
					Set<String> keys = nativePluginsObject.keySet();					
					List<File> pluginDirList = new ArrayList<>();
					final List<String> notcopyFileList = new ArrayList<>();
					for(String pluginId : keys){
						JsonObject pluginIdObject = nativePluginsObject.getAsJsonObject(pluginId);
						
						if(pluginIdObject == null){
							throw new Exception("插件[" + pluginId +"]不合法：manifest.json配置错误，不符合插件配置规范");
						}

						boolean isCloud = false;
						
						// The id serves as the display name unless __plugin_info__ gives one.
						// Removing that node also keeps it out of the manifest.json written later.
						String pluginName = pluginId;
						if (pluginIdObject.has("__plugin_info__")) {
							JsonObject pluginInfoObject = pluginIdObject.remove("__plugin_info__").getAsJsonObject();
							if (pluginInfoObject != null) {
								pluginName = pluginInfoObject.get("name").getAsString();
								isCloud = pluginInfoObject.get("isCloud").getAsBoolean();
							}
						}

						File projectNativePluginDir = project.getFile("nativeplugins/" + pluginId);
						File packageFile = project.getFile("nativeplugins/" + pluginId + "/package.json");
						
						// A cloud plugin is copied only when its folder exists and has no
						// package.json, and then with no checks or exclusions; otherwise it is
						// skipped without error.
						if (isCloud) {
							if (projectNativePluginDir.exists() && projectNativePluginDir.isDirectory()
									&& !packageFile.exists()) {
								File[] files = projectNativePluginDir.listFiles();
								if (files.length < 0) {
									continue;
								}
							} else {
								continue;
							}
						} else{
							// A local plugin needs its folder, a package.json and at least one of
							// the ios or android subfolders.
							if(!projectNativePluginDir.exists() || !projectNativePluginDir.isDirectory()){
								throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：该插件在nativePlugins目录下不存在");
							}

							if(!packageFile.exists()){
								throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json不存在");				
							}

							File iOSDir = new File(projectNativePluginDir , "ios");
							File androidDir = new File(projectNativePluginDir , "android");
							if(!iOSDir.exists() && !androidDir.exists()){
								throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：ios或android目录不存在");				
							}
							
							// Both platform folders of each plugin start out excluded from the copy.
							// Each is re-admitted only after its package.json section passes
							// validation for a platform being packaged.
							notcopyFileList.add(androidDir.getAbsolutePath());
							notcopyFileList.add(iOSDir.getAbsolutePath());
							
							// The file is read as UTF-8, and blank content is rejected before
							// parsing.
							String text = FileUtils.readFileToString(packageFile, "UTF-8");
							if(StringUtil.isBlank(text)){
								throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json内容为空");				
							}
							
							// Lenient mode lets Gson accept relaxed JSON such as comments and
							// single-quoted strings.
							JsonReader reader = new JsonReader(new StringReader(text));
							reader.setLenient(true);
							JsonElement jsonElement = new JsonParser().parse(reader);
							JsonObject json = jsonElement.getAsJsonObject();
							if(json == null){
								throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json内容不是合法的json");				
							}
							
							// All platform settings sit under _dp_nativeplugin; an ios or android
							// child may be missing, and that platform then has nothing to check.
							JsonObject dpNativePluginObject = json.getAsJsonObject("_dp_nativeplugin");
							if(dpNativePluginObject == null){
								throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中不存在_dp_nativeplugin节点");				
							}
							
							JsonObject iosObject = dpNativePluginObject.getAsJsonObject("ios");
							JsonObject androidObject = dpNativePluginObject.getAsJsonObject("android");
							
							// A platform section that is present, for a platform being packaged,
							// requires the matching folder to exist.
							if(platforms.contains(PackagePlatform.IOS_APPSTORE) || platforms.contains(PackagePlatform.IOS_PB)){
								if(iosObject != null){
									if(!iOSDir.exists()){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：ios目录不存在");				
									}
								}
							}
							
							if(PackagePlatform.containsAndroid(platforms)){
								if(androidObject != null){
									if(!androidDir.exists()){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：android目录不存在");				
									}
								}
							}
							
							// Checks the ios section: every plugins entry needs type "module" or
							// "component" plus a non-blank name and class, and integrateType must
							// be "framework" or "library". Only when all checks pass does the ios
							// folder leave the exclusion list.
							if(platforms.contains(PackagePlatform.IOS_APPSTORE) || platforms.contains(PackagePlatform.IOS_PB)){
								if(iosObject != null){
									JsonArray pluginsArray = iosObject.getAsJsonArray("plugins");
									if(pluginsArray == null || pluginsArray.size() < 1){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.plugins节点不存在或内容为空");				
									}
									
									for(JsonElement pluginElement : pluginsArray){
										JsonObject pluginObject = pluginElement.getAsJsonObject();
										if(pluginObject == null){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.plugins节点下存在为空的对象");				
										}
										
										JsonElement pluginTypeElement = pluginObject.get("type");
										if(pluginTypeElement == null){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.plugins节点下存在type为空的对象");				
										}
										
										String pluginType = pluginTypeElement.getAsString();
										if(StringUtil.isBlank(pluginType) || !(pluginType.equals("module") || pluginType.equals("component"))){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.plugins节点下存在type值不合法的对象，type必须为module或component");				
										}
										
										JsonElement pluginNameElement = pluginObject.get("name");
										if(pluginNameElement == null || StringUtil.isBlank(pluginNameElement.getAsString())){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.plugins节点下存在name为空的对象");				
										}
										
										JsonElement pluginClassElement = pluginObject.get("class");
										if(pluginClassElement == null || StringUtil.isBlank(pluginClassElement.getAsString())){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.plugins节点下存在class为空的对象");				
										}
									}
									
									JsonElement integrateTypeElement = iosObject.get("integrateType");
									if(integrateTypeElement == null){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.integrateType节点不存在或内容为空");				
									}
									
									String integrateType = integrateTypeElement.getAsString();
									if(StringUtil.isBlank(integrateType)){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.integrateType节点内容为空");				
									}
									
									if(!integrateType.equals("framework") && !integrateType.equals("library")){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.ios.integrateType节点值不合法，integrateType必须为framework或library");				
									}
									
									// Removing the path lets the copy filter accept the ios
									// folder; a platform that is not packaged, or has no section,
									// stays excluded.
									notcopyFileList.remove(iOSDir.getAbsolutePath());
								}
							}
							
							// The same checks as for ios, except that integrateType must be "aar"
							// or "jar".
							if(PackagePlatform.containsAndroid(platforms)){
								if(androidObject != null){
									JsonArray pluginsArray = androidObject.getAsJsonArray("plugins");
									if(pluginsArray == null || pluginsArray.size() < 1){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.plugins节点不存在或内容为空");				
									}
									
									for(JsonElement pluginElement : pluginsArray){
										JsonObject pluginObject = pluginElement.getAsJsonObject();
										if(pluginObject == null){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.plugins节点下存在为空的对象");				
										}
										
										JsonElement pluginTypeElement = pluginObject.get("type");
										if(pluginTypeElement == null){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.plugins节点下存在type为空的对象");				
										}
										
										String pluginType = pluginTypeElement.getAsString();
										if(StringUtil.isBlank(pluginType) || !(pluginType.equals("module") || pluginType.equals("component"))){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.plugins节点下存在type值不合法的对象，type必须为module或component");				
										}
										
										JsonElement pluginNameElement = pluginObject.get("name");
										if(pluginNameElement == null || StringUtil.isBlank(pluginNameElement.getAsString())){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.plugins节点下存在name为空的对象");				
										}
										
										JsonElement pluginClassElement = pluginObject.get("class");
										if(pluginClassElement == null || StringUtil.isBlank(pluginClassElement.getAsString())){
											throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.plugins节点下存在class为空的对象");				
										}
									}
									
									JsonElement integrateTypeElement = androidObject.get("integrateType");
									if(integrateTypeElement == null){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.integrateType节点不存在或内容为空");				
									}
									
									String integrateType = integrateTypeElement.getAsString();
									if(StringUtil.isBlank(integrateType)){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.integrateType节点内容为空");				
									}
									
									if(!integrateType.equals("aar") && !integrateType.equals("jar")){
										throw new Exception("插件[" + pluginName + "(" + pluginId +")]不合法：package.json中_dp_nativeplugin.android.integrateType节点值不合法，integrateType必须为aar或jar");				
									}
									
									notcopyFileList.remove(androidDir.getAbsolutePath());
								}
							}
							
							// The parsed JSON is written back as strict JSON, so lenient syntax
							// from the source does not reach the package.
							String jsonText = gson.toJson(json);
							File pd = new File(appidDir, "nativeplugins/" + pluginId);
							if(!pd.exists() || !pd.isDirectory()){
								pd.mkdirs();
							}
							FileUtils.write(new File(pd , packageFile.getName()), jsonText, "utf-8");
							// The source package.json is then excluded, so the folder copy below
							// cannot overwrite the file just written.
							notcopyFileList.add(packageFile.getAbsolutePath());
						}
						
						// Cloud and local plugins both join the copy list; skipped cloud plugins
						// have already left the loop by this point.
						pluginDirList.add(projectNativePluginDir);
					}
				
					if(pluginDirList.size() > 0 ){
						File appidNativePluginsDir = new File(appidDir, "nativeplugins");
						if(!appidNativePluginsDir.exists() || !appidNativePluginsDir.isDirectory()){
							appidNativePluginsDir.mkdirs();
						}
						
						for(File pluginDir : pluginDirList){
							String pluginName = pluginDir.getName();
							// The target folder takes the source folder's name, which is the
							// plugin id.
							File appidPlugin = new File(appidNativePluginsDir , pluginName);
							if(!appidPlugin.exists() || !appidPlugin.isDirectory()){
								appidPlugin.mkdirs();
							}
							// Commons IO applies the filter at every level, and a rejected folder
							// is skipped with all its contents.
							FileUtils.copyDirectory(pluginDir, appidPlugin,new FileFilter() {
								public boolean accept(File file) {
									// Exclusion matches by absolute path: the platform folders not
									// packaged and the package.json already written above.
									if(notcopyFileList.contains(file.getAbsolutePath())){
										return false;
									}
									return true;
								}
							});
						}
					}
				}
			}
			
			// Written last so that every path rewrite and node removal above is included in the
			// packaged manifest.json.
			configJson = gson.toJson(appConfigJson);
			FileUtils.write(new File(appidDir, "manifest.json"), configJson, "utf-8");

			// The appid is the temp file prefix, and File.createTempFile requires a prefix of at
			// least three characters.
			zip = File.createTempFile(appid, ".wgt");
			ZipUtils.zip(tmp.getAbsolutePath(), zip.getAbsolutePath());

			// Limit in megabytes; the request can raise the 40 MB default but cannot lower it.
			long limitSize = 40; // M

			if (request.wgtLimitSize > limitSize) {
				limitSize = request.wgtLimitSize;
			}

			System.err.println("limitSize::::::" + limitSize);

			// Compares sizes in whole kilobytes. At 40 MB the limit is 40960 KB: 41,943,041 bytes
			// gives 40960 and passes, while 41,944,064 bytes gives 40961 and is rejected.
			if (zip.length() / 1024 > limitSize * 1024) {
				String limitMsg = "App包大小不可超过40M，请清除项目下无用文件再重试；如需超限打包，请联系sales@vendor.example";
				if (StringUtil.isNotBlank(request.wgtLimitMsg)) {
					limitMsg = request.wgtLimitMsg;
				}
				// The oversized zip is deleted before the error is thrown, so no package is left
				// behind.
				zip.delete();
				throw new Exception(limitMsg);
			}

			// The random temp name is replaced by "<appid>.wgt" in the same folder, and any
			// earlier file of that name is deleted first.
			File result = new File(zip.getParent(), appid + ".wgt");
			result.delete();
			zip.renameTo(result);
			zip = result;
			IdeLog.logError(zip.getAbsolutePath());
			
		} finally {
			// The staging tree is removed whether packaging succeeds or fails; the zip lives
			// outside it, in the temp folder, and survives.
			if (tmp.exists()) {
				FileUtils.deleteQuietly(tmp);
			}
		}

		return zip;
	}

	/**
	 * Returns the generated name such as "storyboard-ios.storyboard", or null when the path is
	 * empty or no such file exists.
	 */
	private static String copyStoryBoard(Project project, File manifastDir, String storyboardFilePath ,String targetBaseName) throws IOException {

		if (StringUtil.isNotEmpty(storyboardFilePath)) {
			String targetName = copyFile(project, storyboardFilePath, targetBaseName, manifastDir);
			if (targetName != null) {
				return targetName;
			}
		}
		return null;
	}
	//根据模块权限移除未声明模块的插件配置
	private static void removePluginsByModule(ManifastConfiguration appConfig) {
		// Each plugin section is cleared when its module entry is missing: oauth, maps,
		// geolocation, payment, push, share, speech and statistic (the last one clears statics). A
		// null permissions object clears all eight.
		Plugins plugins = appConfig.getPlus().getDistribute().getPlugins();
		Permission modules = appConfig.getPermissions();
		if(plugins == null){
			return;
		}
		if(modules == null || modules.getOAuth() == null){
			plugins.setOauth(null);
		}
		if(modules == null || modules.getMaps() == null){
			plugins.setMap(null);				
		}
		if(modules == null || modules.getGeolocation() == null){
			plugins.setGeolocation(null);								
		}
		if(modules == null || modules.getPayment() == null){
			plugins.setPayment(null);												
		}
		if(modules == null || modules.getPush() == null){
			plugins.setPush(null);																
		}
		if(modules == null || modules.getShare() == null){
			plugins.setShare(null);																					
		}
		if(modules == null || modules.getSpeech() == null){
			plugins.setSpeech(null);																						
		}
		if(modules == null || modules.getStatistic() == null){
			plugins.setStatics(null);																									
		}
	}

	/**
	 * Writes the project's processed code and a manifest.json without the distribute section into
	 * exportCodeDir. Returns that folder, or null when the path is blank.
	 */
	public static File export(final ExportAppRequest request) throws Exception {

		String exportCodeDir = request.exportCodeDir;
		// The request must give a non-null folder path; a blank path returns before any files are
		// touched.
		exportCodeDir = exportCodeDir.trim();
		if (StringUtil.isBlank(exportCodeDir)) {
			return null;
		}
		final boolean needConfusion = request.needConfusion;
		
		if(StringUtil.isNotBlank(request.nodePath)){
			LauncherTools.setNodePath(request.nodePath);
		}

		File exportCodeDirFile = new File(exportCodeDir);
		if (!exportCodeDirFile.exists() || !exportCodeDirFile.isDirectory()) {
			exportCodeDirFile.mkdirs();
		}

		File tempDir = null;
		try {

			// The staging folder has a fixed name, so it is shared across calls, and the finally
			// block deletes all of it.
			tempDir = new File(System.getProperty("java.io.tmpdir") + "/.export");

			File tempAppidDir = new File(tempDir, request.appid);
			// A failed delete is only printed, and the export carries on over whatever is left.
			if (tempAppidDir.exists()) {
				try {
					FileUtils.deleteDirectory(tempAppidDir);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			tempAppidDir.mkdirs();

			Project project = new Project(request.project);
			project.addNature(request.nature);
			project.setCompilePath(request.compilePath);

			File projectDir = new File(request.project);
			
			if(project.isUniAppVue()){
				projectDir = new File(project.getCompilePath());
			}
			
			File configFile = new File(projectDir, "manifest.json");

			Gson gs = new Gson();
			ManifastConfiguration appconfig;
			// Unlike makePackage, the model here is read from the manifest.json on disk, as UTF-8,
			// rather than taken from the request.
			try (FileInputStream inStream = new FileInputStream(configFile)) {
				appconfig = gs.fromJson(IOUtils.toString(inStream, Charset.forName("UTF-8")),
						ManifastConfiguration.class);
			}

			removePluginsByModule(appconfig);

			JsonObject appConfigJson = ManifastConfigurationVerification.setDefaultValues(appconfig, configFile,
					project, ManifastConfigurationVerification.VerificationPlatform.ALL, true, true);

			// The return value is not needed, because the copy goes into tempAppidDir itself.
			copyPackageResources(project, needConfusion, projectDir, tempAppidDir ,appConfigJson);

			// Dropping distribute keeps signing, icon and plugin settings out of the exported
			// manifest.
			if(appConfigJson.has("plus")){
				appConfigJson.getAsJsonObject("plus").remove("distribute");				
			}
			
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			String configJson = gson.toJson(appConfigJson);

			FileUtils.write(new File(tempAppidDir, "manifest.json"), configJson, "utf-8");

			// Merges into the export folder: files with the same path are overwritten and other
			// existing files stay.
			FileUtils.copyDirectory(tempAppidDir, exportCodeDirFile);

		} finally {
			try {
				// Cleanup errors are printed but do not replace the method's result or exception.
				FileUtils.deleteDirectory(tempDir);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return exportCodeDirFile;
	}

	/**
	 * Only fields declared on the object's own class are read, not inherited ones, and each is
	 * cast to String, so every such field must be a String. A reflection error is logged and stops
	 * the loop, leaving later fields uncopied.
	 */
	private static void copyImageFiles(Project project, File manifastDir, Object imageObject, JsonObject imageJson,
			String prefix) throws IOException {
		Field[] fields = imageObject.getClass().getDeclaredFields();
		String name = null;
		String fileName = null;
		try {
			for (Field field : fields) {
				field.setAccessible(true);
				name = field.getName();
				SerializedName serializedName = field.getAnnotation(SerializedName.class);
				if (serializedName != null) {
					name = serializedName.value();
				}
				String value = (String) field.get(imageObject);
				if (StringUtil.isNotEmpty(value)) {
					// The target name is the prefix plus the field's serialized name (or its Java
					// name if none), plus the extension that copyFile adds.
					fileName = copyFile(project, value, prefix + name, manifastDir);
					if (fileName != null) {
						imageJson.addProperty(name, fileName);
					}
				}
			}
		} catch (SecurityException e) {
			IdeLog.logError(null, e);
		} catch (IllegalArgumentException e) {
			IdeLog.logError(null, e);
		} catch (IllegalAccessException e) {
			IdeLog.logError(null, e);
		}
	}

	/**
	 * 拷贝项目资源到目标目录（检查文件名），并移除配置中仅打包时使用的节点
	 */
	private static File copyPackageResources(Project project, boolean needConfusion, File sourceFile, File targetDir,
			JsonObject appConfigJson) throws IOException, CoreException {

		// Keeps the file name check on, so any name with a character above 0xFF aborts the copy.
		return copyPackageResources(project , needConfusion, true , sourceFile, targetDir, appConfigJson);
	}

	/**
	 * 拷贝项目资源到目标目录，并移除配置中仅打包时使用的节点
	 * 
	 * @param checkError 为 true 时文件名含中文或全角字符则抛出异常
	 */
	private static File copyPackageResources(Project project, boolean needConfusion, final boolean checkError, File sourceFile, File targetDir,
			JsonObject appConfigJson) throws IOException, CoreException {
		// Exclusions are matched by File equality, so each entry removes one exact path under the
		// source. For example, an unpackage entry "docs" excludes source/docs but not
		// source/a/docs.
		final Set<File> unpackageFiles = new HashSet<File>();
		unpackageFiles.add(new File(sourceFile, "unpackage"));
		unpackageFiles.add(new File(sourceFile, "node_modules"));
		unpackageFiles.add(new File(sourceFile, "nativeplugins"));
		if (appConfigJson.has("unpackage")) {
			try {
				// Non-string array entries are ignored, and an unpackage value that is not an
				// array is only printed.
				JsonArray array = appConfigJson.getAsJsonArray("unpackage");
				if (array != null && array.size() > 0) {
					for (JsonElement jsonElement : array) {
						if (jsonElement.isJsonPrimitive()) {
							unpackageFiles.add(new File(sourceFile, jsonElement.getAsString()));
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The trailing separator makes fPath relative to the source root, so the appstream checks
		// below apply only to files at the top level.
		final String pPath = sourceFile.getAbsolutePath() + File.separator;
		FileUtils.copyDirectory(sourceFile, targetDir, new FileFilter() {			
			@Override
			public boolean accept(File pathname) {
				String fName = pathname.getName();
				if(checkError) {
					Matcher m = chinesePattern.matcher(fName);
					if (m.find()) {
						// Throwing inside the filter aborts the whole copyDirectory, and the
						// exception leaves this method with a path relative to the source.
						throw new IllegalArgumentException("App打包时，项目中文件名不能含有中文或全角字符，请确认。\r\n   文件路径："
								+ pathname.getAbsolutePath().replace(sourceFile.getAbsolutePath(), ""));
					}
				}				
				
				String fPath = pathname.getAbsolutePath();
				fPath = fPath.replace(pPath, "");
				
				if ("appstream.json".equals(fPath) || (fPath.startsWith("appstream@") && fPath.endsWith(".bak.json"))) {
					return false;
				}
				if (unpackageFiles.contains(pathname)) {
					return false;
				}
				if ("manifest.json.encrypted".equalsIgnoreCase(fName)){
					return false;
				}
				// Files and folders whose names start with a dot are skipped, including any
				// .manifest folder in the source.
				if(fName.startsWith(".")){
					return false;
				}
				
				return true;
			}
		});
		
		// For projects that are not uni-app vue, the compile output is laid over the copied source
		// and replaces files with the same path. The processors then run in place on the target
		// with the production profile.
		if(!project.isUniAppVue()) {
			String compilePath = project.getCompilePath();
			if(StringUtil.isNotBlank(compilePath)) {
				File compilefile = new File(compilePath);
				if(compilefile.exists() && compilefile.isDirectory()) {
					FileUtils.copyDirectory(compilefile, targetDir, new FileFilter() {							
								@Override
								public boolean accept(File pathname) {
									String fName = pathname.getName();
									if(checkError) {
										Matcher m = chinesePattern.matcher(fName);
										if (m.find()) {
											throw new IllegalArgumentException("App打包时，项目中文件名不能含有中文或全角字符，请确认。\r\n   文件路径："
													+ pathname.getAbsolutePath().replace(compilefile.getAbsolutePath(), ""));
										}
									}				
									if ("manifest.json.encrypted".equalsIgnoreCase(fName)){
										return false;
									}
									if(fName.startsWith(".")){
										return false;
									}
									return true;
								}
							});
				}
				
			}
			
			ProjectProcessors.processorProject(project, targetDir, targetDir , true ,
					IProjectProcessor.Profile.PRODUCTION);
		}

		// These keys are removed only after the copy, because the copy filter needed the unpackage
		// list; the confusion settings stay only when needConfusion is set.
		if (!needConfusion && appConfigJson.has("plus")) {
			appConfigJson.getAsJsonObject("plus").remove("confusion");
		}
		appConfigJson.remove("dependencies");
		appConfigJson.remove("unpackage");
		
		appConfigJson.remove("@wap2app_dev");
		
		return targetDir;
	}

	/**
	 * Returns the name used in dir, or null when fileStr is blank or no file exists. The extension
	 * is taken in lower case, and ".9.png" is kept whole: "bg.9.PNG" gives prefix+".9.png",
	 * "Icon.PNG" gives ".png", and a name without a dot gets no extension. An existing target is
	 * overwritten.
	 */
	private static String copyFile(Project project, String fileStr, String fileName, File dir) throws IOException {
		if (StringUtil.isNotBlank(fileStr)) {
			File file = getAbsoluteFileFromProjectOrSystem(project, fileStr);
			if (file.exists()) {
				String name = file.getName().toLowerCase();
				int index = 0;
				if (name.endsWith(".9.png")) {
					fileName += ".9.png";
				} else {
					index = name.lastIndexOf(".");
					fileName = fileName + (index >= 0 ? name.substring(index) : "");
				}
				FileUtils.copyFile(file, new File(dir, fileName));
				return fileName;
			}
		}
		return null;
	}

	/**
	 * 解析文件路径：优先取项目内存在的相对路径文件，否则按系统路径处理
	 */
	private static File getAbsoluteFileFromProjectOrSystem(Project project, String pathStr) {

		// Returns null only for a blank path; copyFile has already ruled that out before calling.
		if (StringUtil.isBlank(pathStr)) {
			return null;
		}
		// A path relative to the project wins when that file exists; otherwise the string is used
		// as given, either absolute or relative to the working folder.
		if (project != null && project.getProjectFile().exists()) {
			File file = project.getFile(pathStr);
			if (file.exists()) {
				return file;
			}
		}
		return new File(pathStr);
	}

	/**
	 * Reaches plus.distribute.google.permissions through ReflectUtils and treats the result as a
	 * Set of manifest XML lines. Because it is a set, entries already present are not duplicated.
	 */
	private static void addAdsPermissions(ManifastConfiguration appConfig) {
		try {

			@SuppressWarnings("unchecked")
			Set<String> permissions = (Set<String>) ReflectUtils.newInstanceField(appConfig,
					"plus.distribute.google.permissions".split("\\."));
			List<String> defaultPermissions = Arrays.asList(Default_Permissions);
			if (!permissions.containsAll(defaultPermissions)) {
				permissions.addAll(defaultPermissions);
			}

		} catch (Exception e) {
			// Any failure, including a wrong type in the cast, is logged, and packaging continues
			// without the extra permissions.
			IdeLog.logError(e);
		}
	}
}
