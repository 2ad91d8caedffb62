/*
 * Parses JavaScript snippets with JSParser and checks the tree it builds. It covers how calls,
 * property chains, functions, objects, modules and JSDoc nest. It also checks that node offsets
 * are shifted by the start offset and counted inclusively, that incomplete code still yields a
 * tree, and which token ids and spans JSFlexScanner gives.
 */
package io.dcloud.editor.js.parsing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.dcloud.editor.js.parsing.ast.*;
import io.dcloud.editor.js.sdoc.model.ParamTag;
import io.dcloud.editor.js.sdoc.model.TagType;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.xpath.ParseNodeXPath;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import beaver.Symbol;

public class JSParserTest {

	/**
	 * The offset is added to every node position, so parsing at 100 makes the first character
	 * offset 100.
	 */
	private static JSParseRootNode parse(String source, int offset) throws Exception {
		return (JSParseRootNode) new JSParser().parse(new JSParseState(source, offset, true, true)).getRootNode();
	}

	@Test
	public void callsAndPropertiesNest() throws Exception {
		JSParseRootNode root = parse("(function(){})(); a.b.c(1, ...d)", 0);
		// The path matches a function inside a parenthesised group that is itself invoked, that
		// is, the leading immediately called function.
		assertEquals(1, new ParseNodeXPath("invoke/group/function").selectNodes(root).size());
		JSInvokeNode call = (JSInvokeNode) root.getChild(1);
		JSGetPropertyNode callee = (JSGetPropertyNode) call.getExpression();
		assertEquals("a.b.c", callee.toString());
		assertEquals("a.b", callee.getLeftHandSide().toString());
		JSArgumentsNode args = (JSArgumentsNode) call.getArguments();
		// The arguments node begins at its opening parenthesis: "(function(){})(); " takes 18
		// characters, so a.b.c spans 18 to 22 and "(" sits at 23.
		assertEquals(23, args.getStartingOffset());
		assertTrue(args.getChild(1) instanceof JSSpreadElementNode);
		// Without parentheses, "new X" still has an arguments child at index 1, and that child is
		// empty.
		assertTrue(parse("new X", 0).getChild(0).getChild(1).isEmpty());
	}

	@Test
	public void functionsObjectsAndDocumentation() throws Exception {
		JSParseRootNode root = parse("/** @param {String|Array<Number>} [a] the a */\nfunction f(a) { if (a) return 1; "
				+ "var g = () => { return 2 }; return {k: 'v', s, m() {}, ['c']: 3, ...o} }", 0);
		JSFunctionNode f = (JSFunctionNode) root.getChild(0);
		assertEquals("f", f.getName().getText());
		assertEquals(JSNodeTypes.PARAMETERS, f.getParameters().getNodeType());
		// Only "return 1" and the final return count; the arrow function's "return 2" belongs to
		// that inner function.
		assertEquals(2, f.getReturnNodes().size());
		ParamTag param = (ParamTag) f.getDocumentation().getTags(TagType.PARAM).get(0);
		assertEquals("a", param.getName());
		// The union type keeps its generic member whole as one name, listed after "String".
		assertEquals("Array<Number>", param.getTypes().get(1).getName());
		JSObjectNode object = (JSObjectNode) f.getReturnNodes().get(1).getExpression();
		// Shorthand, method and computed keys are listed in source order, the computed one without
		// its quotes; the spread "...o" adds no key.
		assertEquals("[k, s, m, c]", object.getProperties().keySet().toString());
		assertEquals("'v'", object.getProperties().get("k").getText());
		JSNameValuePairNode method = (JSNameValuePairNode) object.getChild(2);
		assertNull(method.getValue());
		assertEquals("m", ((JSMethodNode) method.getName()).getMethodName());
	}

	@Test
	public void importsAndExportsSitUnderTheRoot() throws Exception {
		JSParseRootNode root = parse("import A, {b as c} from './m'\nexport default {x: 1}\nexport const y = 2", 0);
		JSImportDeclarationNode imports = (JSImportDeclarationNode) root.getChild(0);
		assertEquals("A", imports.getFirstChild().getFirstChild().getText());
		assertTrue(imports.getFirstChild().getChild(1) instanceof JSNamedImportsNode);
		assertEquals("'./m'", imports.getFromNode().toString());
		assertEquals("./m", ((JSStringNode) imports.getFromNode().getFirstChild()).getString());
		assertTrue(root.getChild(1).getFirstChild() instanceof JSObjectNode);
		assertTrue(root.getChild(2).getFirstChild() instanceof JSVarNode);
	}

	@Test
	public void offsetsAreShiftedAndInclusive() throws Exception {
		JSParseRootNode root = parse("var temp = {\"k\": 1}", 100);
		assertEquals(100, root.getStartingOffset());
		// Ending offsets are inclusive: 19 characters starting at 100 end at 118, not 119.
		assertEquals(118, root.getEndingOffset());
		// The quoted key spans source 12 to 14, so after the shift it spans 112 to 114, and offset
		// 113 finds it.
		IParseNode key = root.getNodeAtOffset(113);
		assertEquals("\"k\"", key.getText());
		assertEquals(112, key.getStartingOffset());
		assertEquals(114, key.getEndingOffset());
		assertTrue(root.getChild(0).getChild(0).getChild(1) instanceof JSObjectNode);
	}

	@Test
	public void halfTypedCodeStillGivesATree() throws Exception {
		JSParseRootNode root = parse("this.\nfoo(a, ) }\n{ var x = {a: 1", 0);
		// "this." followed by a line break still joins with "foo(a, )" into one call, despite the
		// trailing comma.
		JSGetPropertyNode property = (JSGetPropertyNode) ((JSInvokeNode) root.getChild(0)).getExpression();
		assertTrue(property.getLeftHandSide() instanceof JSThisNode);
		assertEquals("foo", property.getRightHandSide().getText());
		// The stray "}" becomes an error node, and parsing goes on after it.
		assertTrue(root.getChild(1) instanceof JSErrorNode);
		JSStatementsNode block = (JSStatementsNode) root.getChild(2);
		// The unclosed block runs to the last character, index 31 of the 32-character source.
		assertEquals(31, block.getEndingOffset());
		// A dangling dot gives a property node whose right side has empty text.
		assertEquals("", ((JSGetPropertyNode) parse("a.", 0).getChild(0)).getRightHandSide().getText());
	}

	@Test
	public void scannerGivesFixedIdsAndSkipsComments() throws Exception {
		JSFlexScanner scanner = new JSFlexScanner();
		scanner.setSource("(a, b) in x.y{c} /* no */ a / b / c; x = /re/g");
		List<String> tokens = new ArrayList<String>();
		// Id 0 ends the loop; each token is written as id:value@start-end, with an inclusive end.
		for (Symbol token = scanner.nextToken(); token.getId() != 0; token = scanner.nextToken()) {
			tokens.add(token.getId() + ":" + token.value + "@" + token.getStart() + "-" + token.getEnd());
		}
		// The comment gives no token, and "/" after a name is division. After "=", "/re/g" is a
		// single token covering 41 to 45.
		assertEquals("[3:(@0-0, 1:a@1-1, 36:,@2-2, 1:b@4-4, 37:)@5-5, 59:in@7-8, 1:x@10-10, 56:.@11-11, 1:y@12-12, "
				+ "2:{@13-13, 1:c@14-14, 51:}@15-15, 1:a@26-26, 24:/@28-28, 1:b@30-30, 24:/@32-32, 1:c@34-34, 6:;@35-35, "
				+ "1:x@37-37, 12:=@39-39, 96:/re/g@41-45]", tokens.toString());
		// Once the end is reached, further calls keep returning id 0.
		assertEquals(0, scanner.nextToken().getId());
	}
}
