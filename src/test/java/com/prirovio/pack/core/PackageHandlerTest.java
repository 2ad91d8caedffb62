/*
 * Drives package/makePackage, package/export and package/verify against project folders written to
 * temp directories. Each test then opens the produced .wgt archive or export folder and checks its
 * contents. Request bodies are written with single quotes, which call swaps for double quotes
 * before sending, so no value in them can hold a single quote. Manifests come from the MANIFEST
 * template, with the id filled in and extra top-level fields appended. Most tests put one copy in
 * the project and send one under the manifast key.
 */
package com.prirovio.pack.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.language.TestServer;
import com.prirovio.thrift.Response;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

public class PackageHandlerTest {

	/**
	 * These are the eight PNG signature bytes. project writes them as ISO-8859-1, one byte per
	 * char, so the file passes as a real PNG.
	 */
	static final String PNG = "\u0089PNG\r\n\u001a\n";
	/**
	 * The first %s is the app id. The second is spliced in just before the closing brace, so it
	 * must begin with a comma.
	 */
	static final String MANIFEST = "{'id':'%s','name':'Demo','version':{'name':'1.0','code':'100'},'launch_path':'index.html'%s}";

	@BeforeClass
	public static void startServer() throws Exception {
		TestServer.start();
	}

	/** A project folder holding the given files, given as name, content pairs. */
	static File project(String... files) throws Exception {
		File dir = Files.createTempDirectory("pack").toFile();
		// Files come as name, content pairs, so an odd count fails at the last name. Parent
		// folders are created for nested names such as img/icon.png.
		for (int i = 0; i < files.length; i += 2) {
			File file = new File(dir, files[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), files[i + 1].getBytes(StandardCharsets.ISO_8859_1));
		}
		return dir;
	}

	/**
	 * Even rejected requests must answer 200; their failure comes back as an error field in the
	 * JSON body.
	 */
	static JsonObject call(String method, String body) throws Exception {
		Response response = TestServer.execute(method, body.replace('\'', '"'));
		assertEquals(200, response.status);
		return JsonParser.parseString(response.jsonBody).getAsJsonObject();
	}

	@Test
	public void makePackageZipsTheProjectWithTheRequestedProfiles() throws Exception {
		// The project holds a dot file, which the archive must leave out, and a keystore, which it
		// must copy under .manifest with a fixed name.
		File dir = project("manifest.json", String.format(MANIFEST, "pkgapp", ""), "index.html", "<p>", ".hidden", "x",
				"img/icon.png", PNG, "my.keystore", "ks");
		// The manifest sent with the request adds icons, a splash screen and apple devices that
		// the file on disk lacks. The packaged manifest.json shows these, so the request's
		// manifest is the one packaged.
		String manifest = String.format(MANIFEST, "pkgapp", ",'plus':{'distribute':{'apple':{'devices':'iphone'},"
				+ "'icons':{'android':{'hdpi':'img/icon.png'}},'splashscreen':{'android':{'xhdpi':'img/icon.png'}}}}");
		JsonObject reply = call("package/makePackage", "{'project':'" + dir + "','platforms':['IOS_PB','ANDROID_GOOGLEPLAY'],"
				+ "'iosAppID':'com.demo','iphoneEnable':true,'ipadEnable':true,'androidPackageName':'com.demo.app',"
				+ "'androidCertAlias':'demo','androidCert':'my.keystore','manifast':" + manifest + "}");
		// The package is named after the manifest id with .wgt appended, and every entry sits
		// under a folder of that id.
		File wgt = new File(reply.get("path").getAsString());
		assertEquals("pkgapp.wgt", wgt.getName());
		try (ZipFile zip = new ZipFile(wgt)) {
			for (String name : new String[] { "index.html", "img/icon.png", ".manifest/icon-android-hdpi.png",
					".manifest/splash-android-xhdpi.png", ".manifest/google-keystore.keystore" }) {
				assertTrue(name, zip.getEntry("pkgapp/" + name) != null);
			}
			assertTrue(zip.getEntry("pkgapp/.hidden") == null);
			JsonObject distribute = JsonParser.parseString(new String(zip.getInputStream(zip.getEntry("pkgapp/manifest.json"))
					.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("plus").getAsJsonObject("distribute");
			// Enabling both iPhone and iPad turns devices from iphone into universal, and iosAppID
			// lands under appid.
			assertEquals("{\"appid\":\"com.demo\",\"devices\":\"universal\"}", distribute.get("apple").toString());
			assertEquals("{\"packagename\":\"com.demo.app\",\"keystore\":\"google-keystore.keystore\",\"aliasname\":\"demo\","
					+ "\"custompermissions\":true}", distribute.get("google").toString());
			// Icon paths point at the renamed copies in .manifest. Orientation falls back to
			// portrait-primary when the manifest gives none.
			assertEquals("icon-android-hdpi.png", distribute.getAsJsonObject("icons").getAsJsonObject("android").get("hdpi").getAsString());
			assertEquals("[\"portrait-primary\"]", distribute.get("orientation").toString());
		}
	}

	@Test
	public void packageAndExportTakeIconsNamedForOnePlatformOnly() throws Exception {
		// Each case nulls one platform's icons. The first keeps Android icons and packs for
		// ANDROID_TEST; the second keeps iOS icons and packs for IOS_PB. Both packaging and export
		// must still return a path.
		for (String icons : new String[] { "'ios':null,'android':{'hdpi':'icon.png'}", "'android':null,'ios':{'auto':'icon.png'}" }) {
			boolean android = icons.startsWith("'ios'");
			String manifest = String.format(MANIFEST, "iconapp", ",'plus':{'distribute':{'apple':{'devices':'iphone'},'icons':{" + icons + "}}}");
			File dir = project("manifest.json", manifest, "index.html", "<p>", "icon.png", PNG);
			JsonObject reply = call("package/makePackage", "{'project':'" + dir + "','platforms':['" + (android ? "ANDROID_TEST" : "IOS_PB")
					+ "'],'manifast':" + manifest + "}");
			assertTrue(reply.toString(), reply.has("path"));
			try (ZipFile zip = new ZipFile(reply.get("path").getAsString())) {
				assertTrue(zip.getEntry("iconapp/.manifest/" + (android ? "icon-android-hdpi.png" : "appstore.png")) != null);
			}
			// project() with no pairs gives an empty temp folder, and out is a not-yet-existing
			// folder inside it.
			reply = call("package/export", "{'project':'" + dir + "','appid':'iconapp','exportCodeDir':'" + new File(project(), "out") + "'}");
			assertTrue(reply.toString(), reply.has("path"));
		}
	}

	@Test
	public void nativePluginsShipThePackagedPlatformsAndTheirRewrittenPackageJson() throws Exception {
		// Both plugins declare one module per platform. P1's package.json opens with a line
		// comment, which must be gone from the packaged copy.
		String plugin = "{'_dp_nativeplugin':{'android':{'plugins':[{'type':'module','name':'m','class':'a.M'}],'integrateType':'aar'},"
				+ "'ios':{'plugins':[{'type':'module','name':'m','class':'M'}],'integrateType':'framework'}}}";
		String manifest = String.format(MANIFEST, "plugapp", ",'plus':{'nativePlugins':{'P1':{},'P2':{}}}");
		File dir = project("manifest.json", manifest, "index.html", "<p>", "nativeplugins/P1/package.json", "// comment\n" + plugin,
				"nativeplugins/P2/package.json", plugin, "nativeplugins/P1/android/a.aar", "a", "nativeplugins/P1/ios/i.a", "i",
				"nativeplugins/P2/android/a.aar", "a", "nativeplugins/P2/ios/i.a", "i");
		// Each platform's package must drop the other platform's library from both plugins, for
		// example android/a.aar from an iOS package.
		for (String platform : new String[] { "ANDROID_TEST", "IOS_PB" }) {
			JsonObject reply = call("package/makePackage", "{'project':'" + dir + "','compilePath':'" + dir
					+ "','nature':'UniApp_Vue','platforms':['" + platform + "'],'manifast':" + manifest + "}");
			String skipped = platform.startsWith("IOS") ? "android/a.aar" : "ios/i.a";
			try (ZipFile zip = new ZipFile(reply.get("path").getAsString())) {
				for (String name : new String[] { "P1/" + skipped, "P2/" + skipped }) {
					assertTrue(name, zip.getEntry("plugapp/nativeplugins/" + name) == null);
				}
				assertFalse(new String(zip.getInputStream(zip.getEntry("plugapp/nativeplugins/P1/package.json")).readAllBytes(),
						StandardCharsets.UTF_8).contains("comment"));
				// An Android package gets icon-android-hdpi.png in .manifest although this
				// manifest names no icons; an iOS package does not.
				assertEquals(platform.startsWith("IOS"), zip.getEntry("plugapp/.manifest/icon-android-hdpi.png") == null);
			}
		}
	}

	@Test
	public void makePackageHoldsTheCompiledStyles() throws Exception {
		// The test is skipped, not failed, when the sass module is missing from the
		// style-compilers plugin folder.
		Assume.assumeTrue("npm less and sass are missing: run npm install in stubs/install/plugins/style-compilers",
				new File(TestServer.INSTALL_DIR, "plugins/style-compilers/node_modules/sass").exists());
		// a.less uses a less variable, and b.scss takes $c from the partial _v.scss through @use.
		// Only a.css and b.css may remain under css, with the variables resolved to red and blue.
		File dir = project("manifest.json", String.format(MANIFEST, "cssapp", ""), "css/a.less", "@c: red;\nb { color: @c; }",
				"css/_v.scss", "$c: blue;", "css/b.scss", "@use \"v\";\ni { color: v.$c; }");
		File wgt = new File(call("package/makePackage", "{'project':'" + dir + "','platforms':['ANDROID_TEST'],'manifast':"
				+ String.format(MANIFEST, "cssapp", "") + "}").get("path").getAsString());
		try (ZipFile zip = new ZipFile(wgt)) {
			assertEquals("[cssapp/css/a.css, cssapp/css/b.css]", zip.stream().map(ZipEntry::getName)
					.filter(name -> name.startsWith("cssapp/css/")).sorted().collect(Collectors.toList()).toString());
			assertEquals("b {\n  color: red;\n}\n\ni {\n  color: blue;\n}\n", new String(zip.getInputStream(zip.getEntry("cssapp/css/a.css"))
					.readAllBytes(), StandardCharsets.UTF_8) + new String(zip.getInputStream(zip.getEntry("cssapp/css/b.css")).readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void makePackageAnswersTheRejectionsWithTheirMessageAndLeavesNoPackage() throws Exception {
		// wgtLimitMsg is the text the size rejection answers with; the first request leaves it
		// empty.
		String body = "{'project':'%s','platforms':['ANDROID_TEST'],'wgtLimitMsg':'%s','manifast':" + String.format(MANIFEST, "bigapp", "") + "}";
		File named = project("manifest.json", String.format(MANIFEST, "bigapp", ""), "index.html", "<p>");
		// A file whose name holds CJK characters makes packaging fail with the file-name rejection
		// message.
		Files.write(new File(named, "图标.png").toPath(), new byte[1]);
		assertTrue(call("package/makePackage", String.format(body, named, "")).get("error").getAsString()
				.startsWith("App打包时，项目中文件名不能含有中文或全角字符"));
		File big = project("manifest.json", String.format(MANIFEST, "bigapp", ""), "index.html", "<p>");
		// 41 << 20 is 42,991,616 bytes. Seeded random bytes keep runs repeatable and do not
		// compress, so the package is rejected and the reply is only the wgtLimitMsg text.
		byte[] data = new byte[41 << 20];
		new Random(1).nextBytes(data);
		Files.write(new File(big, "data.bin").toPath(), data);
		assertEquals("{\"error\":\"too big\"}", call("package/makePackage", String.format(body, big, "too big")).toString());
		// After the rejection, nothing starting with the app id may remain in the temp directory.
		assertFalse(new File(System.getProperty("java.io.tmpdir")).list((d, name) -> name.startsWith("bigapp")).length > 0);
		// An unknown package/ method still answers 200, with an error naming the call.
		assertEquals("{\"error\":\"不支持的打包调用: package/nope\"}", call("package/nope", "{}").toString());
	}

	@Test
	public void exportWritesTheProjectWithoutPackagingSettings() throws Exception {
		// unpackage names docs to leave out, and node_modules and .git are skipped too. Only
		// index.html and manifest.json reach the export folder.
		File dir = project("manifest.json", String.format(MANIFEST, "expapp", ",'unpackage':['docs'],'plus':{'confusion':{},"
				+ "'distribute':{'orientation':['landscape-primary']}}"), "index.html", "<p>", "docs/a.txt", "a",
				"node_modules/m.js", "m", ".git/HEAD", "h");
		File out = new File(project(), "out");
		JsonObject reply = call("package/export", "{'project':'" + dir + "','appid':'expapp','exportCodeDir':'" + out + "'}");
		assertEquals(out.getPath(), reply.get("path").getAsString());
		assertEquals("[index.html, manifest.json]", new java.util.TreeSet<>(java.util.Arrays.asList(out.list())).toString());
		// The exported manifest drops unpackage and the contents of plus, keeps an empty plus,
		// gains an empty permissions object and is written without spaces.
		assertEquals(String.format(MANIFEST, "expapp", ",'plus':{},'permissions':{}").replace('\'', '"'),
				new String(Files.readAllBytes(new File(out, "manifest.json").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void verifyReportsOneMessagePerFieldPath() throws Exception {
		// No manifest.json is written here; verify works from the manifast in the request. bad.png
		// holds a GIF header under a .png name.
		File dir = project("index.html", "<p>", "icon.png", PNG, "bad.png", "GIF89a");
		String icons = ",'plus':{'distribute':{'apple':{'devices':'iphone'},'icons':{'android':{'hdpi':'%s'}}}}";
		// An empty id, a version code of 1.0 and the GIF icon give exactly three entries, each
		// keyed by the field's dotted path. The id's entry is null instead of a message.
		JsonObject bad = call("package/verify", "{'project':'" + dir + "','manifast':"
				+ String.format(MANIFEST, "", String.format(icons, "bad.png")).replace("'100'", "'1.0'") + "}");
		assertEquals(3, bad.size());
		assertTrue(bad.get("manifest.id").isJsonNull());
		assertEquals("必须是整数", bad.get("manifest.version.code").getAsString());
		assertEquals("不是合法的png文件，请检查是否为后缀名修改为.png的非png文件",
				bad.get("manifest.plus.distribute.icons.android.hdpi").getAsString());
		// A real id, an integer code and a real PNG give an empty object.
		assertEquals("{}", call("package/verify", "{'project':'" + dir + "','manifast':"
				+ String.format(MANIFEST, "goodapp", String.format(icons, "icon.png")) + "}").toString());
	}
}
