package io.dcloud.editor.js.contentassist.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.model.PropertyElement;
import io.dcloud.editor.js.contentassist.model.TypeElement;
import io.dcloud.editor.js.inferencing.JSNodeTypeInferrer;
import io.dcloud.editor.js.inferencing.JSPropertyCollection;
import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSSymbolTypeInferrer;

import java.util.ArrayList;
import java.util.List;

/**
 * Infers symbols for content assist, keeping the type elements found for the symbol last asked
 * for: those of its values and the type made for its properties.
 */
public class JSAssistSymbolTypeInferrer extends JSSymbolTypeInferrer<TypeElement> {

	private final boolean fWriteType;
	private boolean fWriteSubType = true;
	private String fContextType;
	private final List<TypeElement> fTypeElements = new ArrayList<TypeElement>();

	public JSAssistSymbolTypeInferrer(JSScope scope, Project project, TextDocument document, boolean writeType) {
		super(scope, project, document);
		fWriteType = writeType;
	}

	/**
	 * @param contextType
	 *            what this stands for, such as "Vue"
	 */
	public void setContextType(String contextType) {
		fContextType = contextType;
	}

	/**
	 * @param writeSubType
	 *            keep the types made for the properties of the symbol's properties too
	 */
	public void setWriteSubType(boolean writeSubType) {
		fWriteSubType = writeSubType;
	}

	public List<TypeElement> getTypeElements() {
		return fTypeElements;
	}

	@Override
	public PropertyElement getSymbolPropertyElement(JSPropertyCollection parent, String name) {
		fTypeElements.clear();
		JSPropertyCollection property = getSymbolProperty(parent, name);
		if (property != null && property.isVisited()) {
			fTypeElements.addAll(property.getTypes());
		}
		return super.getSymbolPropertyElement(parent, name);
	}

	@Override
	protected void addInferredType(JSPropertyCollection symbol, TypeElement type, boolean nested) {
		symbol.addType(type);
		if (!nested) {
			fTypeElements.add(type);
		}
	}

	@Override
	protected void addSubType(JSPropertyCollection symbol, TypeElement type, boolean nested) {
		symbol.addType(type);
		if (!nested || fWriteSubType) {
			fTypeElements.add(type);
		}
	}

	@Override
	protected JSNodeTypeInferrer<TypeElement> createNodeTypeInferrer(JSScope scope, Project project, TextDocument document) {
		JSAssistNodeTypeInferrer inferrer = new JSAssistNodeTypeInferrer(scope, project, document);
		inferrer.setWriteType(fWriteType);
		inferrer.setContextType(fContextType);
		return inferrer;
	}
}
