package io.dcloud.editor.js.inferencing;

import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.convertor.ConvertorContext;
import io.dcloud.editor.js.parsing.ast.JSGetPropertyNode;
import io.dcloud.editor.js.parsing.ast.JSInvokeNode;

import java.util.List;

/**
 * Gives more types for a property access or a call of a known kind, from the types of its left
 * side or callee; null or empty when it adds none.
 */
public interface ITypeConvertor {

	List<TypeElement> convert(ConvertorContext context, JSGetPropertyNode node, List<TypeElement> typeElements);

	List<TypeElement> convert(ConvertorContext context, JSInvokeNode node, List<TypeElement> typeElements);
}
