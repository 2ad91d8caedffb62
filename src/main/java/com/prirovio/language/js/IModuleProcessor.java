/*
 * Declares the single step that turns a parsed script, its project, document and global scope into
 * the list of types the module exports.
 */
package com.prirovio.language.js;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.parsing.ast.IParseNode;

import java.util.List;

/**
 * Builds the types a module file exports.
 */
public interface IModuleProcessor {

	List<TypeElement> processModule(Project project, JSScope globals, IParseNode ast, TextDocument document);
}
