/*
 * Module exports are built into a single type named after the module id with ".exports".
 * processModule creates that type and passes it to the handler for each top-level export
 * declaration. It then passes the same type to the handler for module.exports and exports, and
 * each handler adds properties to it. The returned list holds the exports type first, then
 * whatever types the protected hooks return, which is none here. addExport is the one place
 * properties enter the type. It renames each property to its exported name.
 */
package com.prirovio.language.js;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.ParseUtil;
import io.dcloud.editor.js.contentassist.index.inferencing.JSIndexSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistSymbolTypeInferrer;
import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSTypeUtil;
import io.dcloud.editor.js.parsing.ast.JSClassNode;
import io.dcloud.editor.js.parsing.ast.JSDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSExportDeclarationNode;
import io.dcloud.editor.js.parsing.ast.JSFunctionNode;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.editor.js.parsing.ast.JSNodeTypes;
import io.dcloud.editor.js.parsing.ast.JSObjectNode;
import io.dcloud.editor.js.parsing.ast.JSVarNode;
import io.dcloud.parsing.ast.IParseNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the type "&lt;module id&gt;.exports" of a script: the members of its export declarations,
 * of module.exports and of exports.x; an exported default object gives its members.
 */
public class CommonModuleProcessor implements IModuleProcessor {

	@Override
	public List<TypeElement> processModule(Project project, JSScope globals, IParseNode ast, TextDocument document) {
		// For a module id "pages/index" the type is named "pages/index.exports".
		TypeElement moduleExportsType = JSTypeUtil.createEmptyType(getModuleId(project, document) + ".exports");
		List<TypeElement> result = new ArrayList<TypeElement>();
		result.add(moduleExportsType);
		// Only the direct children of the root are checked, so export declarations nested deeper
		// are not reached.
		for (IParseNode child : ast) {
			if (child instanceof JSExportDeclarationNode) {
				result.addAll(processExportDeclarationNode(globals, moduleExportsType, (JSExportDeclarationNode) child, project, document));
			}
		}
		// module.exports and exports are added after the export declarations, through an assist
		// inferrer over the same globals.
		result.addAll(processModuleExportNodes(globals, moduleExportsType, new JSAssistSymbolTypeInferrer(globals, project, document, false)));
		return result;
	}

	/**
	 * @return the path of the document relative to the project, without extension
	 */
	protected String getModuleId(Project project, TextDocument document) {
		return JSTypeUtil.getModuleId(project.getURI(), document.getURI());
	}

	/**
	 * Adds the members one export declaration gives.
	 * 
	 * @return types that come with it, none here
	 */
	protected List<TypeElement> processExportDeclarationNode(JSScope globals, TypeElement moduleExportsType, JSExportDeclarationNode exportNode,
			Project project, TextDocument document) {
		// A new index inferrer is made for each declaration.
		JSIndexSymbolTypeInferrer inferrer = new JSIndexSymbolTypeInferrer(globals, project, document);
		List<String> names = new ArrayList<String>();
		IParseNode exported = exportNode.getFirstChild();
		// For a function or class, the name is the text of the first child.
		if (exported instanceof JSFunctionNode || exported instanceof JSClassNode) {
			names.add(exported.getFirstChild().getText());
		} else if (exported instanceof JSVarNode) {
			// Every declarator of a variable statement adds its own name.
			for (IParseNode declaration : exported) {
				names.add(((JSDeclarationNode) declaration).getIdentifier().getText());
			}
		}
		for (String name : names) {
			addExport(moduleExportsType, inferrer.getSymbolPropertyElement(name), name);
		}
		// For a specifier such as "a as b", a's property is looked up by its local name and added
		// under the name b.
		if (exported != null && exported.getNodeType() == JSNodeTypes.EXPORT_SPECIFIERS) {
			for (IParseNode specifier : exported) {
				addExport(moduleExportsType, inferrer.getSymbolPropertyElement(specifier.getFirstChild().getText()), specifier.getLastChild().getText());
			}
		}
		// When the exported node resolves to an object literal, its properties become members of
		// the exports type directly.
		JSNode value = ParseUtil.getEqualsExpressNode(exported);
		if (value instanceof JSObjectNode) {
			JSTypeUtil.applyObjectPropertiesCollection((JSObjectNode) value, moduleExportsType, project, document);
		}
		return new ArrayList<TypeElement>();
	}

	/**
	 * Adds the members of module.exports and of exports.
	 * 
	 * @return types that come with them, none here
	 */
	protected List<TypeElement> processModuleExportNodes(JSScope globals, TypeElement moduleExportsType, JSAssistSymbolTypeInferrer infer) {
		// The exports property of the module symbol and the global exports symbol are read in
		// turn; either one is skipped when it is null.
		for (JSPropertyCollection exports : new JSPropertyCollection[] { infer.getSymbolProperty(globals.getSymbol("module"), "exports"),
				globals.getSymbol("exports") }) {
			for (String name : exports == null ? new ArrayList<String>() : exports.getPropertyNames()) {
				addExport(moduleExportsType, infer.getSymbolPropertyElement(exports, name), name);
			}
		}
		return new ArrayList<TypeElement>();
	}

	private static void addExport(TypeElement moduleExportsType, PropertyElement property, String name) {
		// Skips a property the inferrer did not find, and skips an empty name.
		if (property != null && !name.isEmpty()) {
			// Renames the inferred element in place, so the member carries the exported name
			// rather than the local one.
			property.setName(name);
			moduleExportsType.addProperty(property);
		}
	}
}
