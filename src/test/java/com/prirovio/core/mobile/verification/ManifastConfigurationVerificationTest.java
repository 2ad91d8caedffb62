/*
 * Tests the manifest verification rules. Each call builds a throwaway project folder, parses a
 * JSON manifest into the configuration model and reads back the error map, which is keyed by
 * manifest path. Every test starts from a minimal manifest, overrides one part of it and asserts
 * either the message under one key or the whole map. A change to the verifier's wording, its key
 * paths or its error counts therefore shows up here.
 */
package com.prirovio.core.mobile.verification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.prirovio.core.mobile.model.ManifastConfiguration;
import com.prirovio.core.mobile.verification.ManifastConfigurationVerification.VerificationPlatform;
import com.prirovio.language.Project;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;

public class ManifastConfigurationVerificationTest {

	private Project project;

	/** Verifies a manifest whose id, name, version and launch path are valid unless given in fields. */
	private Map<String, String> verify(String nature, VerificationPlatform platform, String fields) throws Exception {
		// Each call makes a new temp folder holding a one-byte launch page, icon.png, which the
		// image checks accept, and an empty empty.png, which they reject.
		File dir = Files.createTempDirectory("verify").toFile();
		Files.write(new File(dir, "index.html").toPath(), new byte[1]);
		Files.write(new File(dir, "icon.png").toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		Files.write(new File(dir, "empty.png").toPath(), new byte[0]);
		// The nature is null in most tests and is added before verifying; only the Wap2App cases
		// set one.
		project = new Project(dir.getPath());
		project.addNature(nature);
		// Single quotes are swapped for double quotes so the JSON stays readable, so no test value
		// may contain a quote. The extra fields come after the defaults, and the tests rely on a
		// repeated key such as launch_path or version taking its later value.
		String json = "{'id':'app','name':'A','version':{'name':'1','code':'1'},'launch_path':'index.html'," + fields + "}";
		return ManifastConfigurationVerification.verify(new Gson().fromJson(json.replace('\'', '"'), ManifastConfiguration.class),
				project, platform);
	}

	@Test
	public void idVersionAndLaunchPathRules() throws Exception {
		// A 101-character id breaks the length rule. The empty version code adds nothing, since
		// the whole map holds only the id entry.
		Map<String, String> errors = verify(null, VerificationPlatform.ANDROID, "'id':'" + "a".repeat(101) + "','version':{'name':'1','code':''}");
		assertEquals("{manifest.id=长度必须在100个字符内}", errors.toString());
		// With the Wap2App nature and a web launch path, the id must be built from the host. The
		// dev flag on the next line turns that check off and leaves no errors.
		errors = verify("Wap2App", VerificationPlatform.ANDROID, "'launch_path':'http://m.example.com/a'");
		assertEquals("appid必须由 (\"__W2A__\" + wap站首页域名)组成，当前应为__W2A__m.example.com", errors.get("manifest.id"));
		assertTrue(verify("Wap2App", VerificationPlatform.ANDROID, "'launch_path':'http://m.example.com/a','@wap2app_dev':true").isEmpty());
		// a.html is neither in the temp folder nor a URL.
		assertEquals("项目下不存在此文件或网络地址不合法", verify(null, VerificationPlatform.ANDROID, "'launch_path':'a.html'").get("manifest.launch_path"));
		// A delay of 1s is not a whole number, so it is refused.
		assertEquals("必须是整数", verify(null, VerificationPlatform.ANDROID, "'plus':{'splashscreen':{'delay':'1s'}}").get("manifest.plus.splashscreen.delay"));
	}

	@Test
	public void orientationAndDevicesRules() throws Exception {
		// Both an empty list and five entries fail. Repeated entries are counted rather than
		// merged.
		assertEquals("至少选择一个", verify(null, VerificationPlatform.ANDROID, "'plus':{'distribute':{'orientation':[]}}")
				.get("manifest.plus.distribute.orientation"));
		assertEquals("数目超出了4个，请删除多余的内容", verify(null, VerificationPlatform.ANDROID,
				"'plus':{'distribute':{'orientation':['portrait-primary','portrait-primary','portrait-primary','portrait-primary','portrait-primary']}}")
				.get("manifest.plus.distribute.orientation"));
		// The iOS platform accepts only three device values, and tv is refused.
		assertEquals("必须是 iphone、ipad 或 universal", verify(null, VerificationPlatform.IOS, "'plus':{'distribute':{'apple':{'devices':'tv'}}}")
				.get("manifest.plus.distribute.apple.devices"));
		// With the ALL platform and no apple block, the devices key is the only entry, and its
		// message is null.
		Map<String, String> errors = verify(null, VerificationPlatform.ALL, "'plus':{}");
		assertEquals("{manifest.plus.distribute.apple.devices=null}", errors.toString());
	}

	@Test
	public void imagesAreCheckedForTheChosenDevicesOnly() throws Exception {
		// With devices set to ipad, the missing iphone icon is not reported but the missing ipad
		// one is. The empty auto icon is reported under the appstore key, and the empty hdpi
		// splash image is reported too.
		Map<String, String> errors = verify(null, VerificationPlatform.ALL, "'icons':{'48':'none.png'},'plus':{'distribute':{'apple':{'devices':'ipad'},"
				+ "'icons':{'ios':{'auto':'empty.png','iphone':{'app@2x':'none.png'},'ipad':{'app@2x':'none.png','app':'icon.png'}}},"
				+ "'splashscreen':{'androidStyle':'default','android':{'hdpi':'empty.png'}}}}");
		// The count of four means the ipad app icon, which points at icon.png, passes.
		assertEquals(4, errors.size());
		assertEquals("文件不存在", errors.get("manifest.icons.48"));
		assertEquals("不是合法的png文件，请检查是否为空白文件", errors.get("manifest.plus.distribute.icons.ios.appstore"));
		assertEquals("文件不存在", errors.get("manifest.plus.distribute.icons.ios.ipad.app@2x"));
		assertEquals("不是合法的png文件，请检查是否为空白文件", errors.get("manifest.plus.distribute.splashscreen.android.hdpi"));
	}

	@Test
	public void pluginsOfEnabledModulesNeedTheirKeysAndAgreeAcrossModules() throws Exception {
		// The plugins hold two map SDKs and weixin appids that differ between oauth and share,
		// each with a malformed universal link. They also hold a weixin payment block with no
		// fields and a complete push entry.
		String plugins = "'plugins':{'maps':{'baidu':{'appkey_ios':'b','appkey_android':''},'amap':{'appkey_ios':'a','appkey_android':'a'}},"
				+ "'oauth':{'weixin':{'appid':'wx1','UniversalLinks':'http://x/'}},'share':{'weixin':{'appid':'wx2','UniversalLinks':'http://x/'}},"
				+ "'payment':{'weixin':{}},'push':{'igexin':{'appid':'i','appkey':'k','appsecret':'s'}}}";
		// Only Maps, OAuth, Share and Push are given as permissions, so the payment block is never
		// checked.
		Map<String, String> errors = verify(null, VerificationPlatform.ALL, "'permissions':{'Maps':{},'OAuth':{},'Share':{},'Push':{}},"
				+ "'plus':{'distribute':{'apple':{'devices':'iphone'}," + plugins + "}}");
		String p = "manifest.plus.distribute.plugins.";
		assertEquals("不能同时选择多个地图SDK", errors.get(p + "maps.baidu"));
		assertEquals("不能同时选择多个地图SDK", errors.get(p + "maps.amap"));
		// A missing key is recorded with a null message, so the test checks containsKey as well as
		// the value.
		assertTrue(errors.containsKey(p + "maps.baidu.appkey_android") && errors.get(p + "maps.baidu.appkey_android") == null);
		assertEquals("通用链接格式不合法", errors.get(p + "oauth.weixin.UniversalLinks"));
		assertEquals("微信登录、微信支付、微信分享的appid必须一致", errors.get(p + "share.weixin.appid"));
		assertEquals("通用链接格式不合法", errors.get(p + "share.weixin.UniversalLinks"));
		assertEquals("微信登录、微信支付、微信分享的appid必须一致", errors.get(p + "oauth.weixin.appid"));
		assertFalse(errors.keySet().toString().contains(".payment.") || errors.keySet().toString().contains(".push."));
		// The seven entries are two map clashes, one missing Android key, two link errors and two
		// appid mismatches.
		assertEquals(7, errors.size());
	}
}
