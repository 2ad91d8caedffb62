/*
 * Maps require("...") calls to module export types. Each string-literal argument is resolved
 * against the current file's location and turned into two type names ending in .exports: one from
 * the index-relative path and one from the literal text, so either form can match a known type.
 * Conversion of property nodes returns null.
 */
package io.dcloud.editor.js.convertor;

import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.ITypeConvertor;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSArgumentsNode;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSIdentifierNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;
import io.dcloud.editor.js.parsing.ast.JSStringNode;
import io.dcloud.parsing.ast.IParseNode;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class RequireJSTypeConvertor implements ITypeConvertor {

	@Override
	public List<TypeElement> convert(ConvertorContext context,
			JSGetPropertyNode node, List<TypeElement> typeElements) {
		return null;
	}

	@Override
	public List<TypeElement> convert(final ConvertorContext context,
			JSInvokeNode node, List<TypeElement> typeElements) {
		List<TypeElement> types = new ArrayList<TypeElement>();
		IParseNode child = node.getExpression();
		// it's a call to 'require'
		if (child instanceof JSIdentifierNode
				&& "require".equals(child.getNameNode().getName())) {
			JSArgumentsNode args = (JSArgumentsNode) node.getArguments();
			IParseNode[] children = args.getChildren();
			// Every string-literal argument adds two types, and any other argument is skipped.
			for (IParseNode arg : children) {
				if (arg instanceof JSStringNode) {
					JSStringNode string = (JSStringNode) arg;
					String text = string.getString();
					// For example, require('./util') in /proj/js/main.js resolves to
					// /proj/js/util, and if the index reports js/util the types are
					// js/util.exports and ./util.exports.
					URI resolved = context.getLocation().resolve(text);
					URI relative = context.getIndex().getRelativeDocumentPath(resolved);
					types.add(JSTypeUtil.createEmptyType(relative.getPath()+".exports"));
					types.add(JSTypeUtil.createEmptyType(text+".exports"));
				}
			}
		}
		return types;
	}

}
