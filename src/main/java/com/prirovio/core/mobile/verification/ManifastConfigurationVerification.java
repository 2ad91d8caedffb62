/*
 * Checks a parsed app manifest against its project and target platform, and fills in missing
 * manifest values before packaging. verify collects problems in a map from dotted field path to
 * message, where a null message marks a required value that is missing. Along the way it walks
 * icon, splash and plugin objects by reflection, checks PNG signatures and storyboard zips, and
 * cross-checks SDK keys that several plugins share. verifyPermission compares enabled modules
 * against declared Android permissions. It uses a static module table that
 * getModuleAndPermissionsMap must have loaded from JSON first. setDefaultValues rereads the
 * manifest file into a Gson tree, patches it and the config object together, and uses
 * mergeLaunchWebView to fold sitemap.json webview settings into plus.launchwebview.
 */
package com.prirovio.core.mobile.verification;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.prirovio.core.mobile.model.Developer;
import com.prirovio.core.mobile.model.Distribute;
import com.prirovio.core.mobile.model.Icons;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.model.Plus;
import com.prirovio.core.mobile.model.SplashScreen;
import com.prirovio.core.mobile.model.Version;
import com.prirovio.core.mobile.model.android.AndroidIcon;
import com.prirovio.core.mobile.model.android.AndroidSplashScreen;
import com.prirovio.core.mobile.model.android.GoogleProfile;
import com.prirovio.core.mobile.model.ios.AppleProfile;
import com.prirovio.core.mobile.model.ios.IOSIcon;
import com.prirovio.core.mobile.model.ios.IOSSplashScreen;
import com.prirovio.core.mobile.model.ios.IPadIcon;
import com.prirovio.core.mobile.model.ios.IPhoneIcon;
import com.prirovio.core.mobile.model.permission.NativeUI;
import com.prirovio.core.mobile.model.permission.Navigator;
import com.prirovio.core.mobile.model.permission.Permission;
import com.prirovio.core.mobile.model.permission.Webview;
import com.prirovio.core.mobile.model.plugins.Amap;
import com.prirovio.core.mobile.model.plugins.Baidu;
import com.prirovio.core.mobile.model.plugins.IGexinPush;
import com.prirovio.core.mobile.model.plugins.IPlatformAble;
import com.prirovio.core.mobile.model.plugins.Maps;
import com.prirovio.core.mobile.model.plugins.MiPush;
import com.prirovio.core.mobile.model.plugins.Oauth;
import com.prirovio.core.mobile.model.plugins.Payment;
import com.prirovio.core.mobile.model.plugins.Plugins;
import com.prirovio.core.mobile.model.plugins.Push;
import com.prirovio.core.mobile.model.plugins.QQ;
import com.prirovio.core.mobile.model.plugins.Share;
import com.prirovio.core.mobile.model.plugins.Sina;
import com.prirovio.core.mobile.model.plugins.Speech;
import com.prirovio.core.mobile.model.plugins.Statics;
import com.prirovio.core.mobile.model.plugins.Tencent;
import com.prirovio.core.mobile.model.plugins.UniPush;
import com.prirovio.core.mobile.model.plugins.Weixin;
import com.prirovio.core.utils.CollectionsUtil;
import com.prirovio.core.utils.IOUtil;
import com.prirovio.core.utils.ReflectUtils;
import com.prirovio.core.utils.StringUtil;
import com.prirovio.language.LanguageServer;
import com.prirovio.language.Project;

import java.beans.Transient;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipException;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wink.json4j.JSONArray;
import org.apache.wink.json4j.JSONObject;

/**
 * All members are static, so the two lookup maps below are shared by every caller in the process.
 * They are filled at most once.
 */
@SuppressWarnings("unchecked")
public class ManifastConfigurationVerification {
	
	/**
	 * Not a field path. verify and checkPNGFile put this key with the value "true" into the same
	 * result map as errors, to report that an icon or splash PNG was accepted. A result holding
	 * only this key therefore has no field errors.
	 */
	public static final String ICON_SPLASH_CHANGED_MARK = "iconsplashchanged";

	/**
	 * Appended after an SDK display name when plugin providers are configured but the matching
	 * permissions module is not enabled.
	 */
	private static final String PLUGIN_ERROR_TEXT = "需要使用此模块，如不选择此模块，会导致某些功能不可使用";
	/**
	 * Put before an SDK display name when the module is enabled, no provider is chosen, and
	 * checkMissPlugin is set.
	 */
	private static final String MODULE_ERROR_TEXT = "选择此模块需要配置";
	/**
	 * Appended after a module's display name for each Android permission that verifyPermission
	 * finds missing.
	 */
	private static final String PERMISSION_ERROR_TEXT = " 模块某些API缺少此权限无法使用";
	
	/**
	 * Module path to display text, taken from each module's "desc" by getModuleAndPermissionsMap.
	 * It is empty until that method gets a non-null JSON config.
	 */
	private static final Map<String, String> moduleNameMap = new HashMap<String, String>();
	/**
	 * Module path to a map from plugin path segments to required Android permissions. An empty
	 * String[] key means the permissions apply whatever plugin is chosen. Array keys compare by
	 * identity, so entries are found only by iterating, never by get with a new array.
	 */
	private static final Map<String, Map<String[], List<String>>> modulePermissionMap = new HashMap<String, Map<String[], List<String>>>();
	
	/**
	 * STREAM is turned into ANDROID inside verify. ALL runs both the iOS and Android checks, and
	 * NONE runs neither.
	 */
	public static enum VerificationPlatform { IOS, ANDROID, STREAM, ALL, NONE; 
		/**
		 * Each constant is a JVM-wide singleton, so this flag is shared by every user of that
		 * constant.
		 */
		private boolean packaging = true;

		public boolean isPackaging() {
			return packaging;
		}

		/**
		 * Changes the flag for every later use of this constant in the process. fieldNodeNullable
		 * reads it to decide whether UniversalLinks may be blank.
		 */
		public void setPackaging(boolean packaging) {
			this.packaging = packaging;
		}
		
	}

	/**
	 * Uses the defaults: plugin checks on, and no icon/splash change mark.
	 */
	public static Map<String, String> verify(ManifastConfiguration config,
			Project project, VerificationPlatform platform) {
		return verify(config, project, platform, true, false);
	}

	/**
	 * Runs a fixed sequence of checks (id, name, version, launch path, orientation, then
	 * per-platform icons and splashes, then plugins) and returns path-to-message errors. It also
	 * mutates config: it may add a Developer and set iOS prerendered to "false". A later check can
	 * overwrite an earlier entry for the same path.
	 */
	public static Map<String, String> verify(ManifastConfiguration config,
			Project project, VerificationPlatform platform, boolean checkPlugin, boolean markIconSplashChanged) {
		Map<String, String> map = new HashMap<String, String>();
		// A null config yields an empty map, which callers cannot tell apart from a valid config.
		if (config == null) {
			return map;
		}

		boolean isStream = false;
		// The STREAM target is remembered for the description check, then treated as ANDROID so
		// that the Android icon and splash branch runs.
		if (platform == VerificationPlatform.STREAM) {
			isStream = true;
			platform = VerificationPlatform.ANDROID;
		}

		boolean isWap2App = project.isWap2AppProject();

		// Only the first failing id rule is reported, in this order: blank, over 100 characters,
		// bad characters, then the Wap2App rule. The Wap2App rule runs only when the id is already
		// well formed.
		if (StringUtil.isBlank(config.getAppid())) {
			map.put("manifest.id", null);// error
		} else if (config.getAppid().length() > 100) {
			map.put("manifest.id", "长度必须在100个字符内");// error
		} else if (!config.getAppid().matches("[0-9a-zA-Z\\-_\\.]+")) {
			map.put("manifest.id", "只能包含数字、字母、点、下划线、中划线");// error
		} else if (isWap2App && config.getLaunch_path() != null) {
			try {
				// The expected id is "__W2A__" plus the host of the launch URL, compared ignoring
				// case. A host h therefore requires an id like "__w2a__h". The rule is skipped in
				// Wap2App dev mode.
				String host = new URL(config.getLaunch_path()).getHost();
				String id = "__W2A__" + host;
				if (!config.isWap2AppDev() && !config.getAppid().equalsIgnoreCase(id)) {
					map.put("manifest.id", "appid必须由 (\"__W2A__\" + wap站首页域名)组成，当前应为" + id);// error
				}
			} catch (MalformedURLException e) {
				// A launch path that is not a URL is reported under launch_path, not under id.
				map.put("manifest.launch_path", "不是合法的wap站首页地址");// error
			}
		}

		if (StringUtil.isBlank(config.getAppName())) {
			map.put("manifest.name", null);// error
		}

		Version version = config.getVersion();
		// A missing Version object reports both the name error and the code error.
		if (version == null || StringUtil.isBlank(config.getVersion().getName())) {
			map.put("manifest.version.name", null);// error
		}
		// A blank code passes. Only a non-blank code that is not an integer is flagged, for
		// example "1.0".
		if (version == null || (StringUtil.isNotBlank(config.getVersion().getCode()) && !StringUtil.isInt(config
				.getVersion().getCode()))) {
			map.put("manifest.version.code", "必须是整数");// error
		}

		// The description is required only for stream targets.
		if (isStream && StringUtil.isBlank(config.getDescription())) {
			map.put("manifest.description", "流应用的应用描述不能为空");
		}

		String launchPath = config.getLaunch_path();

		if (StringUtil.isBlank(launchPath)) {
			map.put("manifest.launch_path", "不能为空");// error
		} else if (!isWap2App && !project.hasNature("UniApp_Vue")
				&& !launchPath.toLowerCase().startsWith("http://")
				&& !launchPath.toLowerCase().startsWith("https://")) {
			if (!project.getFile(launchPath).exists()) {
				map.put("manifest.launch_path", "项目下不存在此文件或网络地址不合法");// error
			}
		}

		// Only the 48 icon is checked, and a blank value is allowed. getFileExists accepts a
		// project-relative path or a path that exists on its own.
		if (config.getIcons() != null) {
			String icon = config.getIcons().get_48();
			if (StringUtil.isNotBlank(icon) && getFileExists(project, config.getIcons().get_48()) == null) {
				map.put("manifest.icons.48", "文件不存在");// error
			}
		}

		// Side effect on the caller's config: a missing developer becomes an empty Developer.
		if (config.getDeveloper() == null) {
			config.setDeveloper(new Developer());
		}

		Permission module = config.getPermissions();
		Plus plus = config.getPlus();

		if (plus != null && plus.getSplashscreen() != null) {
			String delay = plus.getSplashscreen().getDelay();
			// A blank delay is allowed. A non-blank delay must parse as an integer.
			if (StringUtil.isNotBlank(delay) && !StringUtil.isInt(delay)) {
				map.put("manifest.plus.splashscreen.delay", "必须是整数");// error
			}
		}

		Distribute distribute = plus != null ? plus.getDistribute() : null;

		// A missing distribute object and an empty orientation list get the same message.
		if (distribute == null || CollectionsUtil.isEmpty(distribute.getOrientation())) {
			map.put("manifest.plus.distribute.orientation", "至少选择一个");
		} else {
			List<String> orientations = distribute.getOrientation();
			// Stops at the first problem, so only one message is kept. Five valid entries fail at
			// index 4 with the count message. A bad value at index 1 fails with the format
			// message. Duplicate valid values are not rejected.
			for (int i = 0; i < orientations.size(); i++) {
				String orientation = orientations.get(i);
				if (i < 4) {
					if (!"portrait-primary".equals(orientation)
							&& !"landscape-primary".equals(orientation)
							&& !"portrait-secondary".equals(orientation)
							&& !"landscape-secondary".equals(orientation)) {
						map.put("manifest.plus.distribute.orientation", "格式不正确");
						break;
					}
				} else {
					map.put("manifest.plus.distribute.orientation", "数目超出了4个，请删除多余的内容");
					break;
				}
			}
		}
		
		// Both stay null when distribute is missing, and every check below then skips its icon or
		// splash work.
		Icons icons = distribute != null ? distribute.getIcons() : null;
		SplashScreen splashScreen = distribute != null ? distribute.getSplashscreen() : null;
		// Set only in the iOS branch. For Android-only targets they stay false and are not used.
		boolean isIPhone = false;
		boolean isIPad = false;
		if (platform == VerificationPlatform.ALL
				|| platform == VerificationPlatform.IOS) {
			AppleProfile appleProfile = distribute != null ? distribute
					.getApple() : null;
			if (appleProfile == null) {
				map.put("manifest.plus.distribute.apple", null);// error
			} else {
				String devices = appleProfile.getDevices();
				if (StringUtil.isBlank(devices)) {
					map.put("manifest.plus.distribute.apple.devices", null);// error
				} else {
					// "universal" sets both flags. Any value other than iphone, ipad or universal
					// leaves both false and is reported. Later per-device icon and splash checks
					// then run for neither device.
					isIPhone = "iphone".equals(devices)
							|| "universal".equals(devices);
					isIPad = "ipad".equals(devices) || "universal".equals(devices);
					if (!isIPhone && !isIPad) {
						map.put("manifest.plus.distribute.apple.devices",
								"必须是 iphone、ipad 或 universal");
					}
				}
			}
			
			// When the iOS kernel setting is UIWebview, the UIWebview module must be enabled in
			// permissions, or an error is recorded under that module's path.
			if (plus != null && CollectionsUtil.isNotEmpty(plus.getKernel()) && plus.getKernel().containsKey("ios")) {
				Object k = plus.getKernel().get("ios");
				if ("UIWebview".equals(k) && (module == null || module.getUiWebview() == null)) {
					map.put("manifest.permissions.UIWebview", "应用配置默认使用UIWebview内核，需在“模块权限配置”页中勾选“iOS UIWebview”模块");// error
				}
			}

			IOSIcon iOSIcon = icons != null ? icons.getIos() : null;
			if (iOSIcon != null) {
				// Normalises the config in place: any value that is not a boolean string becomes
				// "false".
				if (!StringUtil.isBoolean(iOSIcon.getPrerendered())) {
					iOSIcon.setPrerendered("false");
				}
				if (StringUtil.isEmpty(iOSIcon.getAuto())) {
					getOldAutoIcon(project, iOSIcon);
				}
				// The icon held in "auto" is reported under the key ".appstore", which matches the
				// JSON name that setDefaultValues writes.
				if(StringUtil.isNotEmpty(iOSIcon.getAuto())) {
					checkPNGFile(map, iOSIcon.getAuto(), project, "manifest.plus.distribute.icons.ios.appstore", markIconSplashChanged);
				}
				// Every declared field of the device icon object is checked as a PNG path, with
				// paths like ...ios.iphone.<name> built by filterFields.
				if (isIPhone) {
					checkPNGFileOfFields(map, iOSIcon.getIphone(), "manifest.plus.distribute.icons.ios.iphone.", project, markIconSplashChanged);
				}
				if (isIPad) {
					checkPNGFileOfFields(map, iOSIcon.getIpad(), "manifest.plus.distribute.icons.ios.ipad.", project, markIconSplashChanged);
				}
			}

			IOSSplashScreen iOSSplashScreen = splashScreen != null ? splashScreen.getIos() : null;
			String iosStyle = splashScreen != null ? splashScreen.getIosStyle() : null;
			
			if (iOSSplashScreen != null) {
				// A missing style counts as "default". Only "default" checks the PNG splashes,
				// only "storyboard" checks the zip, and any other style checks neither.
				if("default".equals(iosStyle) || StringUtil.isEmpty(iosStyle)) {
					if (isIPhone) {
						checkPNGFileOfFields(map, iOSSplashScreen.getIphone(), "manifest.plus.distribute.splashscreen.ios.iphone.", project, markIconSplashChanged);
					}
					if (isIPad) {
						checkPNGFileOfFields(map, iOSSplashScreen.getIpad(), "manifest.plus.distribute.splashscreen.ios.ipad.", project, markIconSplashChanged);
					}
				}
				
				if("storyboard".equals(iosStyle)) {
					String storyboard = iOSSplashScreen.getStoryboard();
					checkStoryboardFile(map, storyboard, project, "manifest.plus.distribute.splashscreen.ios.storyboard");
				}
				
			}
		}

		// Every declared AndroidIcon field is checked, with blank fields skipped by checkPNGFile.
		if (platform == VerificationPlatform.ALL
				|| platform == VerificationPlatform.ANDROID) {
			AndroidIcon androidIcon = icons != null ? icons.getAndroid() : null;
			if (androidIcon != null) {
				checkPNGFileOfFields(map, androidIcon, "manifest.plus.distribute.icons.android.", project, markIconSplashChanged);
			}
			
			AndroidSplashScreen androidSplashScreen = splashScreen != null ? splashScreen.getAndroid() : null;
			String androidStyle = splashScreen != null ? splashScreen.getAndroidStyle() : null;
			
			// The Android splash PNGs are checked only for the default or empty style.
			if (androidSplashScreen != null && ("default".equals(androidStyle) || StringUtil.isEmpty(androidStyle))) {
				checkPNGFileOfFields(map, androidSplashScreen, "manifest.plus.distribute.splashscreen.android.", project, markIconSplashChanged);
			}
		}

		// With a null platform neither branch above runs, and the change mark is set without any
		// PNG being examined.
		if (platform == null) {
			map.put(ICON_SPLASH_CHANGED_MARK, "true");
		}
		
		if(checkPlugin){
			Plugins plugins = distribute != null ? distribute.getPlugins() : null;

			// Each key is a path suffix. Every plugin field whose path ends with it is collected
			// into that group as path -> trimmed value, and checkEquals then requires one distinct
			// value per group.
			Map<String, Map<String, String>> allSdkProperties = new HashMap<String, Map<String, String>>();
			Map<String, String> sdkpropsValidateRules = new HashMap<String, String>();
			sdkpropsValidateRules.put(".baidu.appkey_ios", "百度地图、百度定位的appkey_ios必须一致");
			sdkpropsValidateRules.put(".baidu.appkey_android", "百度地图、百度定位的appkey_android必须一致");
			sdkpropsValidateRules.put(".amap.appkey_ios", "高德地图、高德定位的appkey_ios必须一致");
			sdkpropsValidateRules.put(".amap.appkey_android", "高德地图、高德定位的appkey_android必须一致");
			sdkpropsValidateRules.put(".weixin.appid", "微信登录、微信支付、微信分享的appid必须一致");
			sdkpropsValidateRules.put(".weixin.appsecret", "微信登录、微信支付、微信分享的appsecret必须一致");
			sdkpropsValidateRules.put(".weixin.UniversalLinks", "微信登录、微信支付、微信分享的UniversalLinks必须一致");
			sdkpropsValidateRules.put(".qq.appid", "QQ登录、QQ分享的appid必须一致");
			sdkpropsValidateRules.put(".sina.appkey", "新浪微博登录、新浪微博分享的appkey必须一致");
			sdkpropsValidateRules.put(".sina.appsecret", "新浪微博登录、新浪微博分享的appsecret必须一致");
			sdkpropsValidateRules.put(".sina.redirect_uri", "新浪微博登录、新浪微博分享的redirect_uri必须一致");
			
			// Pre-creating every group lets checkPluginOfFields add to a group by suffix match
			// without null checks.
			for (String key : sdkpropsValidateRules.keySet()) {
				allSdkProperties.put(key, new HashMap<>());
			}
			
			Maps maps = plugins != null ? plugins.getMap() : null;
			// Each plugin section is checked only when its permissions module is enabled.
			// Unique-provider sections (maps, geolocation, push, speech) pass
			// checkUniqueness=true, the others pass false.
			boolean hasModule = module != null && module.getMaps() != null;
			if (hasModule) {
				checkPluginOfFields(map, maps,
						"manifest.plus.distribute.plugins.maps", "地图SDK",
						"manifest.permissions.Maps",
						module != null && module.getMaps() != null, true,
						false, platform, allSdkProperties);
			}
			
			Maps geolocation = plugins != null ? plugins.getGeolocation() : null;
			hasModule = module != null && module.getGeolocation() != null;
			if (hasModule) {
				checkPluginOfFields(map, geolocation,
						"manifest.plus.distribute.plugins.geolocation", "定位SDK",
						"manifest.permissions.Geolocation", module != null
								&& module.getGeolocation() != null, true,
						false, platform, allSdkProperties);
			}
			
			Oauth oauth = plugins != null ? plugins.getOauth() : null;
			hasModule = module != null && module.getOAuth() != null;
			if (hasModule) {
				checkPluginOfFields(map, oauth,
						"manifest.plus.distribute.plugins.oauth", "登录鉴权",
						"manifest.permissions.OAuth", hasModule, false, false,
						platform, allSdkProperties);
			}
			
			Payment payment = plugins != null ? plugins.getPayment() : null;
			hasModule = module != null && module.getPayment() != null;
			if (hasModule) {
				checkPluginOfFields(map, payment,
						"manifest.plus.distribute.plugins.payment", "支付SDK",
						"manifest.permissions.Payment", hasModule, false, false,
						platform, allSdkProperties);
			}
			
			Push push = plugins != null ? plugins.getPush() : null;
			hasModule = module != null && module.getPush() != null;
			if (hasModule) {
				checkPluginOfFields(map, push,
						"manifest.plus.distribute.plugins.push", "推送SDK",
						"manifest.permissions.Push", hasModule, true, false,
						platform, allSdkProperties);
			}
			
			Share share = plugins != null ? plugins.getShare() : null;
			hasModule =  module != null && module.getShare() != null;
			if (hasModule) {
				checkPluginOfFields(map, share,
						"manifest.plus.distribute.plugins.share", "分享SDK",
						"manifest.permissions.Share", hasModule, false, false,
						platform, allSdkProperties);
			}
			
			Speech speech = plugins != null ? plugins.getSpeech() : null;
			hasModule = module != null && module.getSpeech() != null;
			if (hasModule) {
				checkPluginOfFields(map, speech,
						"manifest.plus.distribute.plugins.speech", "语音SDK",
						"manifest.permissions.Speech", hasModule, true, false,
						platform, allSdkProperties);
			}
			
			Statics statics = plugins != null ? plugins.getStatics() : null;
			hasModule = module != null && module.getStatistic() != null;
			if (hasModule) {
				checkPluginOfFields(map, statics,
						"manifest.plus.distribute.plugins.statics", "统计SDK",
						"manifest.permissions.Statistic", hasModule, false,
						false, platform, allSdkProperties);
			}
			
			// Runs after every section has been walked, so that, for example, a weixin appid in
			// oauth and a different one in payment are compared. Both paths then get the group's
			// message.
			for (String key : allSdkProperties.keySet()) {
				Map<String, String> props = allSdkProperties.get(key);
				checkEquals(props,sdkpropsValidateRules.get(key),map);
			}
		}

		return map;
	}
	
	/**
	 * With {p1:"k", p2:"k"} the set has size 1 and nothing is reported. With {p1:"k", p2:""} the
	 * size is 2, and both p1 and p2 get the message. Blanks are stored as "" and so count as a
	 * distinct value. Existing entries for those paths, such as a null "required" marker, are
	 * overwritten.
	 */
	private static void checkEquals(Map<String, String> appidMap, String error, Map<String, String> errorMap) {
		if(!appidMap.isEmpty()){
			Collection<String> list = appidMap.values();
			
			if(list!=null){
				if(list.size()>0){
					if(new HashSet<String>(list).size()!=1){
						for (String key : appidMap.keySet()) {
							errorMap.put(key, error);
						}
					}
					
				}
			}
		}
	}

	/**
	 * 校验对象中所有字段指向的png文件
	 */
	private static void checkPNGFileOfFields(final Map<String, String> errors,
			Object parent, String parentNodes, final Project project, final boolean markIconSplashChanged) {
		// Each field value is cast to String. A non-string field throws inside the callback,
		// filterFields catches and prints the exception, and that field is skipped.
		filterFields(parent, parentNodes, new ObjectFieldChecker() {
			@Override
			public void checkField(String fieldNodes, Object fieldValue) {
				checkPNGFile(errors, (String) fieldValue, project, fieldNodes, markIconSplashChanged);
			}
		});
	}
	
	/**
	 * 检查storyboard文件，1,是否为zip，2，zip中是否存在一个目录，里面是否有storyboard文件
	 */
	private static void checkStoryboardFile(Map<String, String> errors, String filePath, Project project,  final String fieldPath) {
		// Accepts a zip that has a .storyboard file at the root, or one that has exactly one root
		// item and a .storyboard file one level below it. Blank, missing and zero-length files
		// each get their own message.
		try {
			if(StringUtil.isBlank(filePath)){
				//不能为空
				errors.put(fieldPath, "请选择一个storyboard文件");
				return;
			}
			final File file = getFileExists(project, filePath);
			if (file == null) {
				errors.put(fieldPath, "文件不存在");
			} else {
				if(file.length() == 0) {
					errors.put(fieldPath, "不是合法的storyboard文件，请检查是否为空白文件");
				} else {
					ZipArchiveInputStream zipInputStream = null;
					try {
						zipInputStream = new ZipArchiveInputStream(new FileInputStream(file));
						boolean zipIsValidate = false;//根目录下直接存在storyboard文件也认为合法，不需要放在文件夹内
						// Counts root files plus directory entries (names ending in "/"). A zip
						// that lists "Launch/Main.storyboard" without a separate "Launch/" entry
						// keeps this count at 0, and the nested file is not accepted.
						int rootFileCount = 0;
						List<String> rootFiles = new ArrayList<>();
						ArchiveEntry ae = null;
						while((ae = zipInputStream.getNextEntry()) != null) {
							// Entries with an empty name and those starting with the macOS
							// metadata folder, .git or .svn are ignored. They count neither as
							// root items nor as candidates.
							if(StringUtil.isEmpty(ae.getName()) || ae.getName().startsWith("__MACOSX/") || ae.getName().startsWith(".git") || ae.getName().startsWith(".svn")) {
								continue;
							}
							
							// Entries with two or more slashes are too deep to count. For example,
							// "a/b/c.storyboard" is skipped.
							int count = io.dcloud.core.util.StringUtil.characterInstanceCount(ae.getName(), '/');
							if(count > 1) {
								//有两个或者更多'/'认为不是storyboard文件
								continue;
							}
							
							if(!ae.getName().contains("/") || ae.getName().endsWith("/")) {
								//统计根目录下的文件和文件夹数
								rootFileCount ++;
							}
							
							rootFiles.add(ae.getName());
							
							// A .storyboard file at the root ends the scan at once, so later
							// entries are not read.
							if(!ae.getName().contains("/") && ae.getName().endsWith(".storyboard")) {
								//根目录下直接存在storyboard文件
								zipIsValidate = true;
								break;
							}
						}
						
						if(!zipIsValidate) {
							// Example: the entries "Launch/" and "Launch/Main.storyboard" give a
							// root count of 1, and the second name has one slash and the right
							// suffix, so the zip is valid. Two top-level folders give a count of
							// 2, and the zip is rejected.
							if(rootFileCount == 1) {
								//只有一层,判断下是否符合要求
								for(String rootFile:rootFiles) {
									int count = io.dcloud.core.util.StringUtil.characterInstanceCount(rootFile, '/');
									if(count == 1) {
										//判断一级目录下是否存在storyboard文件
										if(rootFile.endsWith(".storyboard")) {
											zipIsValidate = true;
											break;
										}
									}
								}
							}
							
						}
						if(!zipIsValidate) {
							errors.put(fieldPath, "不是合法的storyboard文件，请确保选择的zip包内存在storyboard文件,如何制作storyboard请参考<a style='color:#298bdb' href='https://docs.example/article/37475'>文档</a>");
						}
					} catch (Exception e) {
						// Only a zip format error, or the "MALFORMED" argument error, records a
						// message. Any other exception is only printed, so the field is left with
						// no error.
						if(e instanceof ZipException || (e instanceof IllegalArgumentException && "MALFORMED".equals(e.getMessage()))) {
							errors.put(fieldPath, "不是合法的storyboard文件，选择得压缩文件格式未知或者数据已经被损坏");
						}
						e.printStackTrace();
					} finally {
						if(zipInputStream != null) {
							// If close throws, the outer catch prints it, and any error already
							// recorded stays in the map.
							zipInputStream.close();
						}
						
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A standalone run of the same zip scan as checkStoryboardFile against a fixed local file,
	 * printing results instead of filling a map. Changes to one copy of the scan are not carried
	 * into the other.
	 */
	public static void main(String[] args) throws IOException {
		
		//校验得到的storyboard是一个zip，且有文件夹，文件夹中包含storyboard文件
		ZipArchiveInputStream zipInputStream = null;
		try {
			
			zipInputStream = new ZipArchiveInputStream(new FileInputStream("/Users/someuser/Downloads/CustomStoryboard2.zip"));
			boolean zipIsValidate = false;//根目录下直接存在storyboard文件也认为合法
			int rootFileCount = 0;
			List<String> rootFiles = new ArrayList<>();
			ArchiveEntry ae = null;
			while((ae = zipInputStream.getNextEntry()) != null) {
				if(StringUtil.isEmpty(ae.getName()) || ae.getName().startsWith("__MACOSX/") || ae.getName().startsWith(".git") || ae.getName().startsWith(".svn")) {
					continue;
				}
				
				int count = io.dcloud.core.util.StringUtil.characterInstanceCount(ae.getName(), '/');
				if(count > 1) {
					//有两个或者更多'/'认为不是storyboard文件
					continue;
				}
				
				if(!ae.getName().contains("/") || ae.getName().endsWith("/")) {
					//统计根目录下的文件和文件夹数
					rootFileCount ++;
				}
				
				rootFiles.add(ae.getName());
				
				if(!ae.getName().contains("/") && ae.getName().endsWith(".storyboard")) {
					//根目录下直接存在storyboard文件
					zipIsValidate = true;
					break;
				}
			}
			
			if(!zipIsValidate) {
				if(rootFileCount == 1) {
					//只有一层,判断下是否符合要求
					for(String rootFile:rootFiles) {
						int count = io.dcloud.core.util.StringUtil.characterInstanceCount(rootFile, '/');
						if(count == 1) {
							//判断一级目录下是否存在storyboard文件
							if(rootFile.endsWith(".storyboard")) {
								zipIsValidate = true;
								break;
							}
						}
					}
				}
				
			}
			if(!zipIsValidate) {
				System.out.println("不是合法的storyboard文件，请确保选择的zip包内存在自定义的storyboard文件");
			}
		} catch (Exception e) {
			if(e instanceof ZipException || (e instanceof IllegalArgumentException && "MALFORMED".equals(e.getMessage()))) {
				System.out.println("不是合法的storyboard文件，选择得压缩文件格式未知或者数据已经被损坏");
			}
			e.printStackTrace();
		} finally {
			if(zipInputStream != null) {
				zipInputStream.close();
			}
			
		}
	}
	
	/**
	 * 检查PNG文件
	 * @param markIconSplashChanged
	 *            校验出是png时，是否标记图标或启动图已更改
	 */
	private static void checkPNGFile(final Map<String, String> errors,
			String filePath, Project project, String fieldNodes,final boolean markIconSplashChanged) {
		// Blank paths return without an error. Otherwise the first 8 bytes must match
		// PNG_SIGNATURE. A file shorter than 8 bytes keeps zeros in the buffer and fails. The
		// changed mark is written only for a valid PNG when markIconSplashChanged is true.
		try {
			if (StringUtil.isBlank(filePath)) {
				//不能为空，在前面校验
				return;
			}
			File file = getFileExists(project, filePath);
			if (file == null) {
				errors.put(fieldNodes, "文件不存在");
			} else {
				if(file.length() == 0) {
					errors.put(fieldNodes, "不是合法的png文件，请检查是否为空白文件");
				} else {
					// One read call fills the buffer. Reading stops at eight bytes, so a file of
					// any larger size is judged only by its header.
					byte[] data = new byte[8];
					FileInputStream fis = null;
					try{
						fis = new FileInputStream(file);
						fis.read(data);
					}finally{
						IOUtils.closeQuietly(fis);
					}
					
					if (!Arrays.equals(data, PNG_SIGNATURE)) {
						// The hint about a renamed extension is added only when the file name ends
						// in .png, in any letter case.
						boolean isPng = file.getName().toLowerCase().endsWith(".png");
						errors.put(fieldNodes, "不是合法的png文件" + (isPng ? "，请检查是否为后缀名修改为.png的非png文件" : ""));
					} else if (markIconSplashChanged) {
						errors.put(ICON_SPLASH_CHANGED_MARK, "true");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Two-level reflective walk. The outer level treats each non-null, non-String field of
	 * sdkObject as a chosen provider (such as baidu or amap). The inner level checks that
	 * provider's fields for blanks and URL format, and feeds matching values into sdkProperties.
	 * The module, uniqueness and missing-provider rules then use the list of provider paths.
	 */
	private static void checkPluginOfFields(final Map<String, String> errors,
			Object sdkObject, String sdkNodes, String sdkName, String moduleNodes, boolean hasModule,
			boolean checkUniqueness, boolean checkMissPlugin,
			final VerificationPlatform platform,
			final Map<String, Map<String, String>> sdkProperties) {
		final List<String> pluginsNodes = new ArrayList<String>();
		if(sdkObject != null){
			filterFields(sdkObject, sdkNodes, new ObjectFieldChecker() {
				@Override
				public void checkField(final String pluginNodes, Object plugin) {
					try {
						// String fields at SDK level, such as a description, are values rather
						// than providers, and are not counted.
						if (plugin != null && !(plugin instanceof String)) {
							pluginsNodes.add(pluginNodes);
							final List<String> supportPlatforms = new ArrayList<String>();
							if(plugin instanceof IPlatformAble){
								IPlatformAble platformable = (IPlatformAble)plugin;
								String[] platforms = platformable.getPlatforms();
								if(platforms!=null){
									supportPlatforms.addAll(Arrays.asList(platforms));
								}
							}
							// A provider that does not declare platforms, or declares an empty
							// list, is treated as supporting both android and ios.
							if(supportPlatforms.isEmpty()){
								supportPlatforms.addAll(Arrays.asList(new String[]{"android","ios"}));
							}
							filterFields(plugin, pluginNodes, new ObjectFieldChecker() {
								@Override
								public void checkField(String fieldNodes, Object fieldValue) {
									// Description and platform marker fields are never required
									// and never collected.
									if (fieldNodes.endsWith(".description")
											|| fieldNodes.endsWith("__platform__")) {
										return;
									}
									
									// Platform-suffixed keys are skipped for the other single
									// target. ALL keeps both suffixes, so both keys are required.
									if (fieldNodes.endsWith("_ios") && platform == VerificationPlatform.ANDROID) {
										return;
									}
									
									if (fieldNodes.endsWith("_android") && platform == VerificationPlatform.IOS) {
										return;
									}
																		
									if (StringUtil.isBlank((String) fieldValue)) {
										// A blank value is an error (null message) unless
										// fieldNodeNullable allows it. A blank is still collected
										// below as "", so it can cause a mismatch in its
										// consistency group.
										if(!fieldNodeNullable(fieldNodes,platform,supportPlatforms)){
											errors.put(fieldNodes, null);// error
										}
									}else if(fieldNodes.endsWith(".UniversalLinks") && fieldValue != null){
										String valueStr = fieldValue.toString();
										if(!valueStr.startsWith("https://")){
											errors.put(fieldNodes, "通用链接格式不合法");
										}
									}
									
									// Geolocation keys for a platform the provider does not
									// support are kept out of the consistency groups, so their
									// values cannot cause a mismatch.
									if(!supportPlatforms.contains("android") && (
											fieldNodes.endsWith(".geolocation.baidu.appkey_android") || 
											fieldNodes.endsWith(".geolocation.amap.appkey_android"))){
										return;
									}
									
									if(!supportPlatforms.contains("ios") && (
											fieldNodes.endsWith(".geolocation.baidu.appkey_ios") || 
											fieldNodes.endsWith(".geolocation.amap.appkey_ios"))){
										return;
									}
									
									// Suffix match into the shared groups. For example,
									// "...plugins.oauth.weixin.appid" ends with ".weixin.appid"
									// and joins that group with its trimmed value.
									for (String key : sdkProperties.keySet()) {
										if(fieldNodes.endsWith(key)){
											sdkProperties.get(key).put(fieldNodes, StringUtil.trimToEmpty((String) fieldValue));
										}
									}
								}

								// Lists the fields that may be blank: the push icons for the
								// igexin and unipush paths, the weixin appsecret, and geolocation
								// keys for unsupported platforms. UniversalLinks may also be blank
								// when the target is not packaging or is Android. With ALL and
								// packaging on, UniversalLinks is required.
								private boolean fieldNodeNullable(String fieldNodes, VerificationPlatform platform, List<String> supportPlatforms) {
									if(fieldNodes.endsWith(".igexin.icons") || fieldNodes.endsWith(".unipush.icons") || fieldNodes.endsWith(".weixin.appsecret")){
										return true;
									}
									
									
									if(!supportPlatforms.contains("android") && (
											fieldNodes.endsWith(".geolocation.baidu.appkey_android") || 
											fieldNodes.endsWith(".geolocation.amap.appkey_android"))){
										return true;
									}
									
									if(!supportPlatforms.contains("ios") && (
											fieldNodes.endsWith(".geolocation.baidu.appkey_ios") || 
											fieldNodes.endsWith(".geolocation.amap.appkey_ios"))){
										return true;
									}
									
									if(fieldNodes.endsWith(".UniversalLinks") && (!platform.isPackaging() || platform == VerificationPlatform.ANDROID)){
										return true;
									}
									
									return false;
								}
							});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
		}
		
		// Providers are configured but the module is off, so the error goes on the module's
		// permissions path.
		if (!hasModule && !pluginsNodes.isEmpty()) {
			errors.put(moduleNodes, sdkName + PLUGIN_ERROR_TEXT);// error
		}
		
		// Every chosen provider path gets the message. Choosing both baidu and amap under maps
		// flags both.
		if (checkUniqueness && pluginsNodes.size() > 1) {
			for (String pluginNodes : pluginsNodes) {
				errors.put(pluginNodes, "不能同时选择多个" + sdkName);// error
			}
		}
		
		if (checkMissPlugin && hasModule && pluginsNodes.isEmpty()) {
			errors.put(moduleNodes, MODULE_ERROR_TEXT + sdkName);// error
		}
	}

	private static void filterFields(Object parent, String parentNodes,
			ObjectFieldChecker fieldChecker) {
		if (parent == null) {
			return;
		}
		// Lets callers pass a prefix with or without the trailing dot.
		if (!parentNodes.endsWith(".")) {
			parentNodes += '.';
		}
		Field[] fields = parent.getClass().getDeclaredFields();
		for (Field field : fields) {
			field.setAccessible(true);
			if (!field.isAnnotationPresent(Deprecated.class) && !field.isAnnotationPresent(Transient.class)) {
				String fieldNodes = field.getName();
				SerializedName serializedName = field.getAnnotation(SerializedName.class);
				if (serializedName != null) {
					fieldNodes = serializedName.value();
				}
				try {
					// Each field's callback is wrapped separately, so one failing field does not
					// stop the rest.
					fieldChecker.checkField(parentNodes + fieldNodes,
							field.get(parent));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Callback that gets the full dotted path and the raw field value.
	 */
	private interface ObjectFieldChecker {
		void checkField(String fieldNodes, Object fieldValue);
	}

	/**
	 * Only ALL and ANDROID are handled. Any other platform, including STREAM, gives an empty map.
	 * Results depend on modulePermissionMap having been loaded earlier, because this method never
	 * loads it itself.
	 */
	public static Map<String, String> verifyPermission(
			ManifastConfiguration config, Project project, VerificationPlatform platform) {
		Map<String, String> map = new HashMap<String, String>();

		if (platform != VerificationPlatform.ALL
				&& platform != VerificationPlatform.ANDROID) {
			return map;
		}

		// Without a permissions section there are no enabled modules and so no required
		// permissions.
		Permission module = config.getPermissions();
		if (module == null) {
			return map;
		}

		Plus plus = config.getPlus();
		Set<String> nowPermissions =
		plus != null && plus.getDistribute() != null
				&& plus.getDistribute().getGoogle() != null ? plus
				.getDistribute().getGoogle().getPermissions() : null;
		Plugins plugins = plus != null && plus.getDistribute() != null ? plus.getDistribute().getPlugins() : null;

		// With a null argument this never loads anything. It only returns whatever table is
		// already loaded.
		getModuleAndPermissionsMap(null);

		Field[] fields = module.getClass().getDeclaredFields();
		for (Field field : fields) {
			// Only fields with @SerializedName are considered. The annotation value is the module
			// key looked up in the table.
			SerializedName serializedName = field.getAnnotation(SerializedName.class);
			if (serializedName == null) {
				continue;
			}

			String moduleName = serializedName.value();
			Map<String[], List<String>> permissionMaps = modulePermissionMap
					.get(moduleName);
			if (permissionMaps == null || permissionMaps.isEmpty()) {
				continue;
			}
			
			field.setAccessible(true);
			try {
				// A null field means the module is not enabled, so its permissions are not
				// required.
				if (field.get(module) == null) {
					continue;
				}

				// 模块权限不区分插件
				if (permissionMaps.size() == 1 && permissionMaps.keySet().iterator().next().length == 0) {
					List<String> requiredPermissionList = permissionMaps.values().iterator().next();
					for (String permissionStr : requiredPermissionList) {
						if (nowPermissions != null && nowPermissions.contains(permissionStr)) {
							continue;// include permission
						}
						map.put("manifest.plus.distribute.google.permissions." + permissionStr,
								moduleNameMap.get(moduleName) + PERMISSION_ERROR_TEXT);
					}
				} else if (permissionMaps.size() >= 1 && plugins != null) {
					Set<String[]> requiredPluginPaths = permissionMaps.keySet();
					for (String[] requiredPluginPath : requiredPluginPaths) {
						if (ReflectUtils.getFieldValue(plugins, requiredPluginPath) == null) {
							continue;
						}
						List<String> permissionList = permissionMaps.get(requiredPluginPath);
						for (String permissionStr : permissionList) {
							if (nowPermissions != null && nowPermissions.contains(permissionStr)) {// 权限已添加
								continue;
							}
							// The error key is per permission, so two modules missing the same
							// permission leave one entry, carrying the message of whichever module
							// was processed last.
							map.put("manifest.plus.distribute.google.permissions." + permissionStr,
									moduleNameMap.get(moduleName) + PERMISSION_ERROR_TEXT);
						}
					}

				}
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}

		return map;
	}
	
	/**
	 * Loads the table only when it is empty and JSON is given, so later calls ignore their
	 * argument. It reads modules.list entries with path, desc, hassub and permissions. An
	 * exception part-way through keeps the entries already added, and because the map is then
	 * non-empty, no reload is attempted.
	 */
	public static Map<String, Map<String[], List<String>>> getModuleAndPermissionsMap(JSONObject jsonConfig) {
		if (modulePermissionMap.isEmpty() && jsonConfig != null) {
			try {
				JSONArray listJsonArray = jsonConfig.optJSONObject("modules").optJSONArray("list");
				for (int i = 0; i < listJsonArray.size(); i++) {
					JSONObject listJsonObject= listJsonArray.getJSONObject(i);
					String moduleName = listJsonObject.optString("path");
					boolean hasSub = listJsonObject.optBoolean("hassub");
					moduleNameMap.put(moduleName, listJsonObject.optString("desc"));
					// A module without permissions gets a display name but no table entry, so
					// verifyPermission skips it.
					if(!listJsonObject.has("permissions")){
						continue;
					}
					JSONArray permissions = listJsonObject.optJSONArray("permissions");
					Map<String[], List<String>> permissionsMap = new HashMap<String[], List<String>>();
					// hassub=false: permissions is a string array stored under the empty-array
					// key. hassub=true: each object's pluginpath is split on dots, so
					// "oauth.weixin" becomes ["oauth","weixin"], and is mapped to its
					// subpermissions.
					if(!hasSub){
						permissionsMap.put(new String[0], Arrays.asList((String[])permissions.toArray(new String[permissions.size()])));
						modulePermissionMap.put(moduleName, permissionsMap);
					}else{
						for (int y = 0; y < permissions.size(); y++) {
							JSONObject permissionsJsonObject = permissions.getJSONObject(y);
							String pluginpath = permissionsJsonObject.optString("pluginpath");
							JSONArray subpermissions = permissionsJsonObject.optJSONArray("subpermissions");
							permissionsMap.put(pluginpath.split("\\."), Arrays.asList((String[])subpermissions.toArray(new String[subpermissions.size()])));
						}
						modulePermissionMap.put(moduleName, permissionsMap);
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		
		return modulePermissionMap;
	}
	
	
	/**
	 * Returns null for an unknown module and before the table has been loaded.
	 */
	public static String getModuleShowName(String moduleName){
		getModuleAndPermissionsMap(null);
		return moduleNameMap.get(moduleName);
	}

	/**
	 * 将缺失的值补全
	 */
	public static JsonObject setDefaultValues(ManifastConfiguration config,
			File configFile, Project project, VerificationPlatform platform, boolean needAddDebug, boolean needDefaultSplash) throws IOException {
		return setDefaultValues(config , configFile ,  project ,  platform,  needAddDebug,  needDefaultSplash,  false);
	}
	
	/**
	 * 将缺失的值补全
	 */
	public static JsonObject setDefaultValues(ManifastConfiguration config,
			File configFile, Project project, VerificationPlatform platform, boolean needAddDebug, boolean needDefaultSplash, boolean debugMode) throws IOException {
		String text = FileUtils.readFileToString(configFile, "UTF-8");
		JsonReader reader = new JsonReader(new StringReader(text));
		reader.setLenient(true);
		JsonElement jsonElement = new JsonParser().parse(reader);
		Gson gson = new Gson();
		JsonObject json = jsonElement.getAsJsonObject();

		// A missing permissions section becomes an empty Permission in both the JSON and the
		// config.
		if (config.getPermissions() == null) {
			Permission permissions = new Permission();
			json.add("permissions", gson.toJsonTree(permissions));
			config.setPermissions(permissions);
		} else {
			//开通了UI不能不开通这三个
			Permission permissions = config.getPermissions();
			// When the UI module is on, NativeUI, Navigator and Webview are added if absent.
			// Existing JSON entries are kept because addDefaultObjectToParent only fills gaps.
			if(permissions.getUi()!=null){
				JsonObject permissionsObject = json.getAsJsonObject("permissions");
				if (permissions.getNativeUI() == null) {
					addDefaultObjectToParent(gson, permissionsObject, "NativeUI", new NativeUI());
				}
				if (permissions.getNavigator() == null) {
					addDefaultObjectToParent(gson, permissionsObject, "Navigator", new Navigator());
				}
				if (permissions.getWebview() == null) {
					addDefaultObjectToParent(gson, permissionsObject, "Webview", new Webview());
				}
			}
			
		}

		File file = null;
		if (config.getIcons() != null) {
			JsonObject iconsJson = addDefaultObjectToParent(gson, json, "icons", config.getIcons());
			// The 48 icon is rewritten to an absolute path only when it resolves. An unresolved
			// value is left as written.
			file = getFileExists(project, config.getIcons().get_48());
			if (file != null) {
				iconsJson.addProperty("48", file.getAbsolutePath());
				config.getIcons().set_48(file.getAbsolutePath());
				file = null;
			}
		}

		if (config.getDeveloper() != null) {
		}

		Plus plus = config.getPlus();
		// Existing plus JSON wins, and the serialized config is used only when the key is absent.
		JsonObject plusJson = addDefaultObjectToParent(gson, json, "plus", plus);

		// A non-empty adid from config overwrites the JSON value.
		if(plus.getAdid()!=null && plus.getAdid().isEmpty()==false){
			plusJson.addProperty("adid", plus.getAdid());
		}
		
		try {
			boolean isWap2App = project.isWap2AppProject();

			// For Wap2App, secondwebview mode defaults to "behind" and launch_path and id are
			// forced. It must be written before mergeLaunchWebView, which may switch the mode to
			// "parent" in that same JSON object.
			if (isWap2App) {
				Map<String, Object> secondwebview = plus.getSecondwebview() != null ? plus.getSecondwebview()
						: new HashMap<String, Object>();
				if (secondwebview.get("mode") == null
						|| StringUtil.isBlank(secondwebview.get("mode")
								.toString())) {
					secondwebview.put("mode", "behind");
				}
				secondwebview.put("launch_path", "_www/client_index.html");
				secondwebview.put("id", "__W2A_CONTEXT_");
				
				plusJson.add("secondwebview", gson.toJsonTree(secondwebview));
				
				plus.setSecondwebview(secondwebview);
				mergeLaunchWebView(project, plusJson, config.getAppid());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (StringUtil.isNotBlank(plus.getRamcachemode())) {
			plusJson.addProperty("ramcachemode", plus.getRamcachemode());
		}

		if (plus.getSplashscreen() != null) {
			JsonObject splashscreenJson = addDefaultObjectToParent(gson, plusJson, "splashscreen",
					plus.getSplashscreen());
			// The config's autoclose overrides whatever the JSON splashscreen held.
			boolean autoclose = plus.getSplashscreen().getAutoclose();
			splashscreenJson.addProperty("autoclose", autoclose);
		}

		JsonObject distributeJson = addDefaultObjectToParent(gson, plusJson, "distribute",
				plus.getDistribute());
		// needAddDebug writes the flag even when it is false. Otherwise it is written only when
		// true.
		if (plus.getDistribute().isDebug() || needAddDebug) {
			distributeJson.addProperty("debug", plus.getDistribute().isDebug());
		}
		// Debug mode forces debug and syncDebug to true and adds a Console permission entry,
		// replacing any existing one. If the JSON has no permissions object, the Console entry is
		// skipped.
		if(debugMode){
			distributeJson.remove("debug");
			distributeJson.addProperty("debug", true);
			distributeJson.addProperty("syncDebug", true);
			JsonObject permissionsObject = json.getAsJsonObject("permissions");
			if(permissionsObject != null){
				JsonObject jsonObject = new JsonObject();
				jsonObject.addProperty("description", "调试输出日志");
				permissionsObject.add("Console", jsonObject);
			}
		}
		// Only when the JSON lacks orientation: the config list is cleared and set to
		// portrait-primary, and the same list is written to JSON.
		if (!distributeJson.has("orientation")) {
			plus.getDistribute().getOrientation().clear();// clear
			plus.getDistribute().getOrientation().add("portrait-primary");
			distributeJson.add("orientation", gson.toJsonTree(plus.getDistribute().getOrientation()));
		}

		Icons icons = plus.getDistribute().getIcons();
		JsonObject iconsJson = addDefaultObjectToParent(gson, distributeJson, "icons", icons);

		SplashScreen splashScreen = plus.getDistribute().getSplashscreen();
		boolean isIPhone = false;
		boolean isIPad = false;
		if (platform == VerificationPlatform.ALL
				|| platform == VerificationPlatform.IOS) {
			AppleProfile appleProfile = plus.getDistribute().getApple();
			// The apple profile must exist in config. Its signing fields and devices are copied
			// over any JSON values.
			JsonObject appleProfileJson = addDefaultObjectToParent(gson, distributeJson, "apple",
					plus.getDistribute().getApple());
			appleProfileJson.addProperty("appid", appleProfile.getAppid());
			appleProfileJson.addProperty("password", appleProfile.getPassword());
			appleProfileJson.addProperty("mobileprovision", appleProfile.getMobileprovision());
			appleProfileJson.addProperty("p12", appleProfile.getP12());
			if(debugMode){
				// Debug builds add a plist command that enables file sharing.
				List<String> list = new ArrayList<String>();
				list.add("Add :UIFileSharingEnabled bool true");
				appleProfileJson.add("plistcmds", gson.toJsonTree(list));
			}

			String devices = appleProfile.getDevices();
			isIPhone = "iphone".equals(devices) || "universal".equals(devices);
			isIPad = "ipad".equals(devices) || "universal".equals(devices);
			appleProfileJson.addProperty("devices", devices);

			if (icons != null && icons.getIos() != null) {
				IOSIcon iOSIcon = icons.getIos();
				JsonObject iOSIconJson = addDefaultObjectToParent(gson, iconsJson, "ios", iOSIcon);
				// Normalised the same way as in verify, so the JSON always receives "true",
				// "false" or another boolean string.
				if (!StringUtil.isBoolean(iOSIcon.getPrerendered())) {
					iOSIcon.setPrerendered("false");
				}
				iOSIconJson
						.addProperty("prerendered", iOSIcon.getPrerendered());
				String appstore = iOSIcon.getAuto();
				if (StringUtil.isEmpty(appstore)) {
				}
				// The JSON key "auto" is renamed to "appstore", matching the path verify reports
				// under.
				iOSIconJson.addProperty("appstore", iOSIcon.getAuto());
				iOSIconJson.remove("auto");

				// Device icon sets from config replace the JSON ones, and only for the devices
				// selected.
				if (isIPhone) {
					IPhoneIcon iPhoneIcon = iOSIcon.getIphone();
					iOSIconJson.add("iphone", gson.toJsonTree(iPhoneIcon));
				}
				if (isIPad) {
					IPadIcon iPadIcon = iOSIcon.getIpad();
					iOSIconJson.add("ipad", gson.toJsonTree(iPadIcon));
				}
			}

			if (splashScreen != null) {
				addDefaultObjectToParent(gson, distributeJson,"splashscreen", splashScreen);
			}

		}

		if (platform == VerificationPlatform.ALL
				|| platform == VerificationPlatform.ANDROID) {
			// Android signing fields come from config. custompermissions is set to true in both
			// branches. Without a profile, a default GoogleProfile is written only if the key is
			// absent.
			GoogleProfile googleProfile = config.getPlus().getDistribute().getGoogle();
			if(googleProfile != null){
				JsonObject googleProfileJson = addDefaultObjectToParent(gson, distributeJson, "google",
						googleProfile);
				googleProfileJson.addProperty("packagename", googleProfile.getPackagename());
				googleProfileJson.addProperty("password", googleProfile.getPassword());
				googleProfileJson.addProperty("aliasname", googleProfile.getAliasname());
				googleProfileJson.addProperty("keystore", googleProfile.getKeystore());
				googleProfileJson.addProperty("custompermissions", true);
			}else{
				JsonObject googleProfileJson = addDefaultObjectToParent(gson, distributeJson, "google",
						new GoogleProfile());
				googleProfileJson.addProperty("custompermissions", true);
			}
			

			if (icons != null && icons.getAndroid() != null) {
				AndroidIcon androidIcon = icons.getAndroid();
				JsonObject androidIconJson = addDefaultObjectToParent(gson, iconsJson, "android",
						androidIcon);
				// Each density falls back to a bundled default when its path does not resolve. The
				// mapping is hdpi icon72, xhdpi icon96, xxhdpi icon144 and xxxhdpi icon192.
				// Resolved paths become absolute in both the JSON and the config.
				file = getFileExists(project, androidIcon.getHdpi());
				if (file == null) {
					androidIconJson.addProperty("hdpi", getDefaultFilePath("icons/android/icon72.png"));
					androidIcon.setHdpi(getDefaultFilePath("icons/android/icon72.png"));
				} else {
					androidIconJson.addProperty("hdpi", file.getAbsolutePath());
					androidIcon.setHdpi(file.getAbsolutePath());
					file = null;
				}
				file = getFileExists(project, androidIcon.getXhdpi());
				if (file == null) {
					androidIconJson.addProperty("xhdpi", getDefaultFilePath("icons/android/icon96.png"));
					androidIcon.setXhdpi(getDefaultFilePath("icons/android/icon96.png"));
				} else {
					androidIconJson
							.addProperty("xhdpi", file.getAbsolutePath());
					androidIcon.setXhdpi(file.getAbsolutePath());
					file = null;
				}
				file = getFileExists(project, androidIcon.getXxhdpi());
				if (file == null) {
					androidIconJson.addProperty("xxhdpi", getDefaultFilePath("icons/android/icon144.png"));
					androidIcon.setXxhdpi(getDefaultFilePath("icons/android/icon144.png"));
				} else {
					androidIconJson
							.addProperty("xxhdpi", file.getAbsolutePath());
					androidIcon.setXxhdpi(file.getAbsolutePath());
					file = null;
				}
				file = getFileExists(project, androidIcon.getXxxhdpi());
				if (file == null) {
					androidIconJson.addProperty("xxxhdpi", getDefaultFilePath("icons/android/icon192.png"));
					androidIcon.setXxxhdpi(getDefaultFilePath("icons/android/icon192.png"));
				} else {
					androidIconJson
							.addProperty("xxxhdpi", file.getAbsolutePath());
					androidIcon.setXxxhdpi(file.getAbsolutePath());
					file = null;
				}
			}

			if (splashScreen != null) {
				JsonObject splashScreenJson = addDefaultObjectToParent(gson, distributeJson, "splashscreen",
						splashScreen);
				AndroidSplashScreen androidSplashScreen = splashScreen.getAndroid();
				JsonObject androidSplashScreenJson = null;
				if(splashScreenJson != null){
					androidSplashScreenJson = splashScreenJson.getAsJsonObject("android");
				}
				// When the JSON Android splash has any keys, mdpi and ldpi are dropped from both
				// the config and the JSON. An empty JSON object is left untouched.
				if(androidSplashScreen != null
						&& androidSplashScreenJson != null 
						&& !androidSplashScreenJson.keySet().isEmpty()) {
					androidSplashScreen.setMdpi(null);
					androidSplashScreen.setLdpi(null);
					androidSplashScreenJson.remove("mdpi");
					androidSplashScreenJson.remove("ldpi");
				}
			}
		}

		// Removes plugin sections that lack a provider or required keys, keeping the JSON and
		// config consistent. The final sweep below drops the JSON keys of any sections that are
		// null in config.
		Plugins plugins = plus.getDistribute().getPlugins();
		if (plugins != null) {
			JsonObject pluginsJson = addDefaultObjectToParent(gson, distributeJson, "plugins",
					plugins);

			Statics statics = plugins.getStatics();
			if (statics != null) {
				JsonObject staticsJson = addDefaultObjectToParent(gson, pluginsJson, "statics",
						statics);
				if (StringUtil.isBlank(statics.getDescription())) {
					// TODO translation
					statics.setDescription("管理消息推送能力");
				}
				staticsJson.addProperty("description", statics.getDescription());
				// Statistics without a umeng provider are removed entirely.
				if (statics.getUmeng() == null) {
					pluginsJson.remove("statics");
					plugins.setStatics(null);
				}
			}

			Speech speech = plugins.getSpeech();
			if (speech != null) {
				// Speech is kept only with an ifly provider, or with a baidu provider whose
				// apikey, appid and secretkey are all non-blank.
				if (speech.getIfly() == null) {
					if (speech.getBaidu() == null
							|| StringUtil.isBlank(speech.getBaidu().getApikey())
							|| StringUtil.isBlank(speech.getBaidu().getAppid())
							|| StringUtil.isBlank(speech.getBaidu()
									.getSecretkey())) {
						pluginsJson.remove("speech");
						plugins.setSpeech(null);
					}
				}
			}
			Share share = plugins.getShare();
			if (share != null) {
				Sina sina = share.getSina();
				Tencent tencent = share.getTencent();
				Weixin weixin = share.getWeixin();
				QQ qq = share.getQq();

				// The all-null test runs before the per-provider pruning. If, for example, only
				// sina is set and its appkey is blank, sina is removed below but an empty share
				// section stays.
				if (sina == null && tencent == null && weixin == null
						&& qq == null) {
					pluginsJson.remove("share");
					plugins.setShare(null);
				} else {
					JsonObject shareJson = addDefaultObjectToParent(gson, pluginsJson, "share", share);
					if (sina != null) {
						if (StringUtil.isBlank(sina.getAppkey())
								|| StringUtil.isBlank(sina.getAppsecret())
								|| StringUtil.isBlank(sina.getRedirect_uri())) {
							shareJson.remove("sina");
							share.setSina(null);
						}
					}

					if (tencent != null) {
						if (StringUtil.isBlank(tencent.getAppkey())
								|| StringUtil.isBlank(tencent.getAppsecret())
								|| StringUtil.isBlank(tencent.getRedirect_uri())) {
							shareJson.remove("tencent");
							share.setTencent(null);
						}
					}

					if (weixin != null) {
						if (StringUtil.isBlank(weixin.getAppkey())) {
							shareJson.remove("weixin");
							share.setWeixin(null);
						}
					}

					if (qq != null) {
						if (StringUtil.isBlank(qq.getAppid())) {
							shareJson.remove("qq");
							share.setQq(null);
						}
					}
				}
			}

			Push push = plugins.getPush();
			if (push != null) {
				JsonObject pushJson = addDefaultObjectToParent(gson, pluginsJson, "push", push);

				// A cover value that is not boolean becomes "false" in both the JSON and the
				// config.
				if (!StringUtil.isBoolean(push.getCover())) {
					pushJson.addProperty("cover", "false");
					push.setCover("false");
				}

				if (StringUtil.isBlank(push.getDescription())) {
					push.setDescription(Push.DEFAULT_DESCRIPTION);
				}
				pushJson.addProperty("description", push.getDescription());

				IGexinPush iGexinPush = push.getIgexin();
				UniPush uniPush = push.getUnipush();
				MiPush miPush = push.getMipush();
				// Push with no igexin, unipush or mipush provider is removed.
				if (iGexinPush == null && miPush == null && uniPush == null) {
					pluginsJson.remove("push");
					plugins.setPush(null);
				}
			}

			Maps map = plugins.getMap();
			if (map != null) {
				// The JSON key is "maps" while the config getter is getMap. The section is removed
				// when neither baidumap nor amap is set.
				JsonObject mapJson = addDefaultObjectToParent(gson, pluginsJson, "maps", map);

				if (StringUtil.isBlank(map.getDescription())) {
					map.setDescription("管理消息推送能力");
				}
				mapJson.addProperty("description", map.getDescription());

				Baidu baidumap = map.getBaidumap();
				Amap amap = map.getAmap();
				if (baidumap == null && amap == null) {
					pluginsJson.remove("maps");
					plugins.setMap(null);
				}
			}
			
			// Drops any JSON section whose config counterpart is null, including sections that
			// came only from the original file, such as oauth or geolocation.
			if(pluginsJson!=null){
				if(plugins.getOauth()==null){
					pluginsJson.remove("oauth");
				}
				if(plugins.getMap()==null){
					pluginsJson.remove("maps");
				}
				if(plugins.getGeolocation()==null){
					pluginsJson.remove("geolocation");
				}
				if(plugins.getPayment()==null){
					pluginsJson.remove("payment");
				}
				if(plugins.getPush()==null){
					pluginsJson.remove("push");
				}
				if(plugins.getShare()==null){
					pluginsJson.remove("share");
				}
				if(plugins.getSpeech()==null){
					pluginsJson.remove("speech");
				}
				if(plugins.getStatics()==null){
					pluginsJson.remove("statics");
				}
			}
		}

		return json;
	}

	private static void getOldAutoIcon(Project project, IOSIcon iOSIcon) {
	}

	/**
	 * The fixed eight-byte header that starts every PNG file, compared byte for byte by
	 * checkPNGFile.
	 */
	private static final byte[] PNG_SIGNATURE = new byte[] { (byte) 0x89, 'P',
			'N', 'G', '\r', '\n', (byte) 0x1a, '\n' };

	/**
	 * 从项目的sitemap.json中解析出webviewParameter，然后补全到launchwebview字段中保存
	 */
	public static void mergeLaunchWebView(Project project, JsonObject plusJson, String appid) {
		// Any failure, such as invalid JSON or a non-object element, is printed and leaves
		// plusJson as already modified.
		try {
			File sitemapFile = project.getFile("sitemap.json");
			if (sitemapFile == null || !sitemapFile.exists()) {
				return;
			}
			String text = IOUtil.read(new FileInputStream(sitemapFile));

			JsonElement sitemapJsonElement = new JsonParser().parse(text);
			if (sitemapJsonElement == null) {
				return;
			}
			JsonObject sitemapJson = sitemapJsonElement.getAsJsonObject();
			if (sitemapJson == null) {
				return;
			}

			JsonObject globalObject = sitemapJson.getAsJsonObject("global");
			JsonElement globalWebviewParameterElement = null;
			String webviewParameterKey = "webviewParameter";
			if (globalObject != null) {
				globalWebviewParameterElement = globalObject.get(webviewParameterKey);
			}
			JsonObject globalWebviewParameterObject = null;
			
			if (globalWebviewParameterElement != null) {
				globalWebviewParameterObject = globalWebviewParameterElement.getAsJsonObject();
			}

			if (globalWebviewParameterObject != null) {
				// The global statusbar style is merged before any page lookup, so it applies even
				// when no page matches.
				mergeStyle(plusJson, globalWebviewParameterObject);
			}

			JsonArray pagesArray = sitemapJson.getAsJsonArray("pages");
			if (pagesArray == null) {
				return;
			}

			JsonObject pageObject = null;
			for (int i = 0; i < pagesArray.size(); i++) {
				JsonElement pagesElement = pagesArray.get(i);
				if (pagesElement == null) {
					continue;
				}

				JsonObject _pageObject = pagesElement.getAsJsonObject();
				JsonElement webviewIdElement = _pageObject.get("webviewId");
				if (webviewIdElement == null) {
					continue;
				}

				String webviewId = webviewIdElement.getAsString();
				if (StringUtil.isBlank(webviewId)) {
					continue;
				}

				// The page is found by exact, case-sensitive equality between webviewId and appid.
				// Only the first match is used.
				if (!webviewId.equals(appid)) {
					continue;
				}

				pageObject = _pageObject;
				break;
			}

			if (pageObject == null) {
				return;
			}
			
			String launchwebviewKey = "launchwebview";
			JsonElement launchwebviewElement = plusJson.get(launchwebviewKey);
			JsonObject launchwebviewObject = null;
			// A new launchwebview object is attached to plusJson only when at least one merge
			// below changes it.
			if (launchwebviewElement == null) {
				launchwebviewObject = new JsonObject();
			} else {
				launchwebviewObject = launchwebviewElement.getAsJsonObject();
			}
			
			JsonElement webviewParameterElement = pageObject.get(webviewParameterKey);
			JsonObject webviewParameterObject = null;
			if (webviewParameterElement != null) {
				webviewParameterObject = webviewParameterElement.getAsJsonObject();
			}

			if (webviewParameterObject == null) {
				return;
			}

			boolean added = false;
			// A tabBar merge also sets secondwebview mode to "parent", creating secondwebview if
			// needed and overriding the Wap2App default "behind".
			if(mergeTabBar(webviewParameterObject, launchwebviewObject)) {
				plusJson.add(launchwebviewKey, launchwebviewObject);
				String secondwebviewKey = "secondwebview";
				JsonElement secondwebviewElement = plusJson.get(secondwebviewKey);
				JsonObject secondwebview;
				if (secondwebviewElement == null) {
					secondwebview = new JsonObject();
					plusJson.add(secondwebviewKey, secondwebview);
				} else {
					secondwebview = secondwebviewElement.getAsJsonObject();
				}
				secondwebview.remove("mode");
				secondwebview.addProperty("mode", "parent");
				added = true;
			}

			// The added flag keeps launchwebview from being attached twice when both tabBar and
			// statusbar merged.
			if(mergeStatusbar(webviewParameterObject, launchwebviewObject) && !added) {
				plusJson.add(launchwebviewKey, launchwebviewObject);
				added = true;
			}

			String titleNviewKey = "titleNView";
			JsonElement titleNViewElement = webviewParameterObject.get(titleNviewKey);
			// Without a page titleNView, any tabBar or statusbar changes already attached are
			// kept.
			if (titleNViewElement == null) {
				return;
			}
			if (!added) {
				plusJson.add(launchwebviewKey, launchwebviewObject);
			}

			// With no global titleNView to merge, the page value is copied as is. A non-object
			// value only removes any existing titleNView.
			if (globalObject == null) {
				launchwebviewObject.remove(titleNviewKey);
				if (titleNViewElement.isJsonObject()) {
					launchwebviewObject.add(titleNviewKey, titleNViewElement);
				}
				return;
			}

			if (globalWebviewParameterElement == null) {
				launchwebviewObject.remove(titleNviewKey);
				if (titleNViewElement.isJsonObject()) {
					launchwebviewObject.add(titleNviewKey, titleNViewElement);
				}
				return;
			}

			JsonElement globalTitleNviewElement = globalWebviewParameterObject.get(titleNviewKey);
			if (globalTitleNviewElement == null) {
				launchwebviewObject.remove(titleNviewKey);
				if (titleNViewElement.isJsonObject()) {
					launchwebviewObject.add(titleNviewKey, titleNViewElement);
				}
				return;
			}

			// Fills the page's titleNView in place from the global one, with page values winning,
			// before copying it into launchwebview.
			mergeTitleNviewObject(titleNViewElement, globalTitleNviewElement);
			launchwebviewObject.remove(titleNviewKey);
			if (titleNViewElement.isJsonObject()) {
				launchwebviewObject.add(titleNviewKey, titleNViewElement);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据tabBar的高度和位置设置launchwebview的top和bottom
	 */
	private static boolean mergeTabBar(JsonObject webviewParameterObject, JsonObject launchwebviewObject) {
		// 取出tabBar对象
		String tabBarKey = "tabBar";
		// A tabBar height of "50px" becomes 50. A non-numeric height throws, is printed, and the
		// method returns false. A height of zero or below is ignored.
		try {
			JsonElement element = webviewParameterObject.get(tabBarKey);
			if (element == null) return false;
			JsonObject tabBarObject = element.getAsJsonObject();
			element = tabBarObject.get("height");
			if (element == null) return false;
			String height = element.getAsString();
			if (StringUtil.isBlank(height)) return false;
			height = height.replace("px", "");
			int h = Integer.valueOf(height);
			if (h <= 0) return false;
			// webviewParameter中同时设置了top和bottom时，tabBar属性无效
			if(webviewParameterObject != null){
				element = webviewParameterObject.get("top");
				JsonElement temp = webviewParameterObject.get("bottom");
				String top = "";
				String bottom = "";
				if(element != null){
					top = element.getAsString();
				}
				if(temp != null){
					bottom = temp.getAsString();
				}
				// When the page sets both top and bottom, the tabBar does not change the launch
				// view.
				if(StringUtil.isNotBlank(top) && StringUtil.isNotBlank(bottom)){
					return false;
				}
			}
			
			int top = 0;
			int bottom = 0;
			boolean isSet = false;
			
			element = tabBarObject.get("position");
			if (element != null) {
				String position = element.getAsString();
				// Only position "top" places the bar at the top, giving top "50px" and bottom
				// "0px". Any other position gives top "0px" and bottom "50px".
				if (StringUtil.isNotBlank(position) && position.equals("top")) {
					isSet = true;
					top = h;
				}
			}
			
			if (!isSet) {
				bottom = h;
				
			}
			
			// 将top和bottom作为launchwebview的属性，添加上
			launchwebviewObject.remove("top");
			launchwebviewObject.remove("bottom");
			launchwebviewObject.addProperty("top", top + "px");
			launchwebviewObject.addProperty("bottom", bottom+"px");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * 合并全局style属性
	 */
	public static void mergeStyle(JsonObject plusJson, JsonObject globalWebviewParameterObject) {
		// Copies only statusbar.style from the global parameters into plus.statusbar, creating
		// plus.statusbar if it is absent. Other statusbar fields are left alone.
		if (globalWebviewParameterObject == null) {
			return;
		}
		
		String statusbarKey = "statusbar";
		JsonElement statusbarElement = globalWebviewParameterObject.get(statusbarKey);
		if (statusbarElement == null) {
			return;
		}
		
		JsonObject statusbarObject = statusbarElement.getAsJsonObject();
		String styleKey = "style";
		JsonElement styleElement = statusbarObject.get(styleKey);
		if (styleElement == null) {
			return;
		}
		
		JsonElement plusStatusbarElement = plusJson.get(statusbarKey);
		JsonObject plusStatusbarObject = null;
		if (plusStatusbarElement == null) {
			plusStatusbarObject = new JsonObject();
			plusJson.add(statusbarKey, plusStatusbarObject);
		} else {
			plusStatusbarObject = plusStatusbarElement.getAsJsonObject();
		}
		
		plusStatusbarObject.remove(styleKey);
		plusStatusbarObject.add(styleKey, styleElement);
	}
	
	/**
	 * 合并状态栏
	 */
	public static boolean mergeStatusbar(JsonObject webviewParameterObject, JsonObject launchwebviewObject) {
		// Replaces the whole launchwebview statusbar. A non-object value removes the existing one
		// and still returns true.
		String statusbarKey = "statusbar";
		JsonElement statusbarElement = webviewParameterObject.get(statusbarKey);
		if (statusbarElement != null) {
			launchwebviewObject.remove(statusbarKey);
			if (statusbarElement.isJsonObject()) {
				launchwebviewObject.add(statusbarKey, statusbarElement);
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * 合并titleNview
	 */
	public static void mergeTitleNviewObject(JsonElement pagesElement, JsonElement globalElement) {
		// Recursively adds global keys the page lacks. When both sides have an object under a key,
		// the merge goes one level deeper. Example: global {a:1, b:{c:2, d:3}} with page {b:{c:9}}
		// gives {b:{c:9, d:3}, a:1}.
		try {
			if (pagesElement.isJsonObject()) {
				JsonObject titleNViewObject = pagesElement.getAsJsonObject();
				JsonObject globalTitleNViewObject = globalElement.getAsJsonObject();
				
				Set<Map.Entry<String, JsonElement>> set = globalTitleNViewObject.entrySet();
				
				for (Map.Entry<String, JsonElement> entry : set) {
					if (entry == null) continue;
					
					String key = entry.getKey();
					JsonElement entryElement = entry.getValue();
					if (entryElement == null) continue;
							
					if (!titleNViewObject.has(key)) {
						titleNViewObject.add(key, entryElement);
						continue;
					}
					
					JsonElement keyElement = titleNViewObject.get(key);
					if (keyElement.isJsonObject()) {
						mergeTitleNviewObject(keyElement, entryElement);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the default only when the key is absent or null, so an existing JSON value wins.
	 * Returns whatever object is stored under the name.
	 */
	private static JsonObject addDefaultObjectToParent(Gson gson,
			JsonObject parent, String name, Object object) {
		// An explicit JSON null is treated like a missing key and replaced with the default.
		if (!parent.has(name) || parent.get(name).isJsonNull()) {
			parent.add(name, gson.toJsonTree(object));
		}
		// If the existing value is not a JSON object, Gson's getAsJsonObject cast fails and the
		// exception reaches the caller.
		return parent.getAsJsonObject(name);
	}

	/**
	 * Without installDir the classpath root is used. For example, "file:/C:/ls/bin/" becomes
	 * "C:/ls", giving "C:/ls/icons/android/icon72.png", and "file:/opt/ls/bin/" becomes "/opt/ls".
	 */
	private static String getDefaultFilePath(String name) {
		String path = null;
		if (StringUtil.isBlank(LanguageServer.installDir)) {
			path = ManifastConfigurationVerification.class.getResource("/")
					.toString();
			if (path.startsWith("file:/")) {
				// Stripping five characters keeps the leading "/" of a Unix path. Stripping six
				// drops the extra "/" before a Windows drive letter.
				path = path.substring(File.separatorChar == '/' ? 5 : 6);
			}
			if (path.endsWith("/bin/")) {
				path = path.substring(0, path.length() - 5);
			}
		} else {
			// Once an install directory is set, defaults are looked up under its plugins/ls folder
			// instead.
			path = LanguageServer.installDir + "/plugins/ls";
		}
		return path + "/" + name;
	}

	/**
	 * Tries the path relative to the project first, then as given (absolute, or relative to the
	 * working directory). For example, "img/a.png" missing from the project but present beside the
	 * process is still found. Blank input and files found in neither place return null.
	 */
	public static File getFileExists(Project project, String pathStr) {
		if (StringUtil.isBlank(pathStr)) {
			return null;
		}
		File file = project.getFile(pathStr);
		if (!file.exists()) {
			file = new File(pathStr);
		}

		if (file != null && file.exists()) {
			return file;
		} else {
			return null;
		}
	}

}
