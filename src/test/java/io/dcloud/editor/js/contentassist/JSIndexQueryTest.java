/*
 * Covers the data behind JavaScript content assist. It reads type metadata from XML, queries types
 * cached per file in an index, and runs the ParseUtil helpers that resolve imports, read easycom
 * rules and infer a node's type. Inputs are built in memory or in a temp folder. The last
 * inference first runs JSMetadataLoader to completion, because the type it expects appears nowhere
 * in the test's own source.
 */
package io.dcloud.editor.js.contentassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prirovio.language.NullProject;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.JSMetadataLoader;
import io.dcloud.editor.js.contentassist.index.JSIndexCacher;
import io.dcloud.editor.js.contentassist.index.JSMetadataReader;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.contentassist.model.ValueElement;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.ParserPoolFactory;
import io.dcloud.parsing.ast.IParseNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class JSIndexQueryTest {

	/**
	 * Joins each member's name with its type-name list; a member without types prints as p[].
	 */
	private static List<String> names(Iterable<PropertyElement> members) {
		List<String> result = new ArrayList<String>();
		for (PropertyElement member : members) {
			result.add(member.getName() + member.getTypeNames());
		}
		return result;
	}

	@Test
	public void metadataGivesStaticsConstructorsHelpAndAliases() throws Exception {
		JSMetadataReader reader = new JSMetadataReader();
		reader.loadXML(new ByteArrayInputStream(("<javascript><class type='Q' superclass='Object'><constructor/>"
				+ "<method name='m' returns='String' url='http://h'><parameter name='a' type='Number|String' usage='optional'/></method>"
				+ "<property name='s' type='Number' scope='static'/></class><alias name='$' type='Q'/></javascript>")
				.getBytes(StandardCharsets.UTF_8)), "q.sdocml");
		TypeElement[] types = reader.getTypes();
		// One class yields two types: Q with parent Object, and Class<Q>, which holds the statics.
		assertEquals("Q [Object] Class<Q>", types[0] + " " + types[0].getParentTypes() + " " + types[1]);
		// Q's first property is its constructor, named Q and typed Function, followed by m; the
		// static s sits on Class<Q>.
		assertEquals("[Q[Function], m[Function], s[Number]]", names(Arrays.asList(types[0].getProperties().get(0),
				types[0].getProperties().get(1), types[1].getProperties().get(0))).toString());
		FunctionElement m = (FunctionElement) types[0].getProperties().get(1);
		assertTrue(((FunctionElement) types[0].getProperties().get(0)).isConstructor());
		// The | in the parameter type splits into two names, and the method's url comes back as
		// the version of its first user agent.
		assertEquals("[String] [Number, String] optional http://h", m.getReturnTypeNames() + " " + m.getParameters().get(0).getTypes()
				+ " " + m.getParameters().get(0).getUsage() + " " + m.getUserAgents().get(0).getVersion());
		assertEquals("$ Q", reader.getAliases()[0].getName() + " " + reader.getAliases()[0].getType());
	}

	@Test
	public void queriesGatherTheTypesOfAllFilesWithTheirAncestors() {
		// Both files are cached in one index. C in b.js names P from a.js as parent, and each file
		// brings its own Window holding p.
		Index index = new Index(URI.create("file:/query/"));
		TypeElement parent = new TypeElement();
		parent.setName("P");
		PropertyElement p = new PropertyElement();
		p.setName("p");
		parent.addProperty(p);
		TypeElement child = new TypeElement();
		child.setName("C");
		child.addParentType("P");
		TypeElement window = new TypeElement();
		window.setName("Window");
		window.addProperty(p);
		JSIndexCacher.getInstance().addIndexCache(index, "file:/query/a.js", Arrays.asList(parent, window));
		JSIndexCacher.getInstance().addIndexCache(index, "file:/query/b.js", Arrays.asList(child, window));
		JSIndexQueryHelper helper = new JSIndexQueryHelper();
		assertEquals("[P]", helper.getTypeAncestorNames(index, "C").toString());
		// getTypeMembers finds p on C through its parent P.
		assertEquals("[p[]]", names(helper.getTypeMembers(index, "C", "p")).toString());
		assertEquals(2, helper.getGlobals(index, null, "a.js", "p").size());
		// p appears twice among the globals, matching the two Window types. getProperties for C
		// and p finds nothing, so it does not reach P.
		assertEquals(0, helper.getProperties(index, "C", "p").size());
	}

	@Test
	public void parseUtilReadsModulesEasycomsAndExpectedTypes() throws Exception {
		File dir = Files.createTempDirectory("modules").toFile();
		new File(dir, "lib").mkdir();
		// An empty lib/index.js lets imports of the lib folder resolve to it.
		Files.write(new File(dir, "lib/index.js").toPath(), new byte[0]);
		IParseNode program = ParserPoolFactory.parse(ParserPoolFactory.JS, "import a from '@/lib'; import b from './lib'; import c from 'pkg';"
				+ "exports.x = 1").getRootNode();
		URI location = new File(dir, "main.js").toURI();
		// Both '@/lib', taken from the project root, and './lib', taken from main.js, resolve to
		// lib/index.js; the bare name pkg gives null.
		for (int i = 0; i < 3; i++) {
			URI module = ParseUtil.getImportModule(dir.toURI(), location, (JSImportDeclarationNode) program.getChild(i), ".js");
			assertEquals(i < 2 ? new File(dir, "lib/index.js").toURI() : null, module);
		}
		assertTrue(ParseUtil.isExportsModuleFile(program));
		// The line comment in the JSON is tolerated, and autoscan sits in the same map as each
		// custom pattern. With autoscan false and no custom rules the map is empty.
		assertEquals("{autoscan=true, ^uni-(.*)=@/components/uni-$1/uni-$1.vue}", ParseUtil.getEasycomRules(
				"{ // pages\n\"easycom\": {\"autoscan\": true, \"custom\": {\"^uni-(.*)\": \"@/components/uni-$1/uni-$1.vue\"}}}").toString());
		assertEquals("{}", ParseUtil.getEasycomRules("{\"easycom\": {\"autoscan\": false}}").toString());

		JSMetadataLoader loader = new JSMetadataLoader();
		// schedule starts the loader and join waits for it to finish before any inference runs.
		loader.schedule();
		loader.join();
		IParseNode call = ParserPoolFactory.parse(ParserPoolFactory.JS, "uni.request({success: function(res) {}})").getRootNode().getFirstChild();
		// Picks out the function given as success in the object passed to uni.request.
		IParseNode success = ((JSObjectNode) call.getLastChild().getFirstChild()).getProperties().get("success");
		TextDocument document = new TextDocument("");
		document.setURI(location);
		assertEquals("[Function(RequestSuccess)]", ParseUtil.infererCurrentNodeType(success, 0, new ArrayList<ValueElement>(),
				new NullProject(), document).keySet().toString());
		// A plain function outside any component has no Vue instance.
		assertNull(ParseUtil.getVueInstance(success));
	}
}
