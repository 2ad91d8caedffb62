/*
 * Tests JavaScript scope building and type inference on parsed source. scope returns a parse's
 * global scope. JSIndexSymbolTypeInferrer turns its symbols into members and types, and
 * JSSimpleNodeTypeInferrer types single expressions. A NullProject and an empty document at
 * file:/p/a.js form the context both inferrers take.
 */
package io.dcloud.editor.js.inferencing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prirovio.language.NullProject;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.index.inferencing.JSIndexSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.model.AliasFunctionElement;
import io.dcloud.editor.js.contentassist.model.FunctionElement;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.parsing.ast.JSImportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.ParserPoolFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class JSInferenceTest {

	private static final Project PROJECT = new NullProject();
	private static final TextDocument DOCUMENT = new TextDocument("");

	static {
		DOCUMENT.setURI(URI.create("file:/p/a.js"));
	}

	private static JSScope scope(String source) {
		return ((JSParseRootNode) ParserPoolFactory.parse(ParserPoolFactory.JS, source).getRootNode()).getGlobals();
	}

	/**
	 * A function prints as its name, (), its return types and its own types, for example
	 * add()[Number][Function]; any other property prints as its name and types.
	 */
	private static String describe(PropertyElement property) {
		return property.getName() + (property instanceof FunctionElement ? "()" + ((FunctionElement) property).getReturnTypeNames() : "")
				+ property.getTypeNames();
	}

	@Test
	public void scopesBindDeclarationsParametersAssignmentsImportsAndCalls() {
		String source = "import X, {y as Y} from './m';\nvar a = {b: 1}; a.c.d = 2; g = 3;\n"
				+ "function f(p) { var q; this.z = p; f(1); try {} catch (e) {} }\nclass K {}";
		JSScope globals = scope(source);
		// Globals keep declaration order: both imports, a, g made global by bare assignment, f and
		// K.
		assertEquals("[X, Y, a, g, f, K]", globals.getLocalSymbolNames().toString());
		assertTrue(globals.getSymbol("Y").getValues().get(0) instanceof JSImportDeclarationNode);
		assertEquals("[b, c]", globals.getSymbol("a").getPropertyNames().toString());
		// Assigning a.c.d adds c to a and d to c, though neither was declared.
		assertTrue(globals.getSymbol("a").getProperty("c").hasProperty("d"));
		// The recursive call f(1) is recorded on f.
		assertEquals(1, globals.getSymbol("f").getCalls().size());
		JSScope body = globals.getScopeAtOffset(source.indexOf("var q"));
		// f's body scope holds the parameter, the local, this and the catch variable e.
		assertEquals("[p, q, this, e]", body.getLocalSymbolNames().toString());
		// this.z = p inside f gives type f a property z.
		assertEquals("[z]", globals.getTypePropertyCollection("f").getPropertyNames().toString());
		assertEquals(globals, globals.getScopeAtOffset(0));
	}

	@Test
	public void symbolsBecomeMembersAndTypes() {
		// Inferred types are held statically, so they are cleared first; otherwise get(0) below
		// could return another test's type.
		JSIndexSymbolTypeInferrer.clearTypes();
		JSScope globals = scope("function add(x, y) { return x + y }\nvar util = {fmt: function(s) { return '' + s }, n: 1};\n"
				+ "/** @alias plus */\nfunction sum() {}\nvar s = 'a'.length > 1 ? new Date() : [1];");
		List<String> members = new ArrayList<String>();
		for (PropertyElement property : new JSIndexSymbolTypeInferrer(globals, PROJECT, DOCUMENT).getScopeProperties()) {
			members.add(describe(property) + (property instanceof AliasFunctionElement ? ((AliasFunctionElement) property).getAliasName() : ""));
		}
		// x + y makes add return Number, and util becomes its own type named util. The @alias tag
		// turns sum into an alias function named plus, and the two arms of the conditional give s
		// two types.
		assertEquals("[add()[Number][Function], util[util], sum()[][Function]plus, s[Date, Array<Number>]]", members.toString());
		TypeElement util = JSIndexSymbolTypeInferrer.getTypes().get(0);
		assertEquals("util", util.getName());
		assertEquals("fmt()[String][Function]", describe(util.getProperties().get(0)));
	}

	@Test
	public void classesGiveTheirTypeAndConstructor() {
		JSScope globals = scope("class K extends Base { constructor() { this.w = 1 } m() { return 'x' } static s() {} }");
		TypeElement type = new JSIndexSymbolTypeInferrer(globals, PROJECT, DOCUMENT).getClassType(globals.getSymbol("K"),
				globals.getSymbol("K").getValues().get(0));
		assertEquals("[Base]", type.getParentTypes().toString());
		List<String> members = new ArrayList<String>();
		for (PropertyElement property : type.getProperties()) {
			members.add(describe(property));
		}
		// this.w from the constructor comes first, then K as a constructor function returning K, m
		// returning String and the static s.
		assertEquals("[w[Number], K()[K][Function], m()[String][Function], s()[][Function]]", members.toString());
		assertEquals("K", type.getConstructors().get(0).getName());
	}

	@Test
	public void literalsAndOperatorsHaveTheirTypes() {
		JSSimpleNodeTypeInferrer inferrer = new JSSimpleNodeTypeInferrer(null, PROJECT, DOCUMENT);
		// + with a string gives String and - gives Number. == and ! give Boolean, and x && 'a'
		// takes its right side's type.
		String[] cases = { "'a' + x", "[String]", "1 - x", "[Number]", "x == 1", "[Boolean]", "!x", "[Boolean]", "typeof x", "[String]",
				"x && 'a'", "[String]", "/a/", "[RegExp]", "`a`", "[String]", "(function(){})", "[Function]", "({})", "[Object]" };
		for (int i = 0; i < cases.length; i += 2) {
			// Each case is parsed on its own, and its first statement is typed.
			assertEquals(cases[i], cases[i + 1], inferrer.getTypeNames(ParserPoolFactory.parse(ParserPoolFactory.JS, cases[i]).getRootNode()
					.getFirstChild()).toString());
		}
	}
}
