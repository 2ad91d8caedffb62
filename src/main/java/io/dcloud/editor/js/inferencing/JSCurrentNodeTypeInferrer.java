package io.dcloud.editor.js.inferencing;

import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;
import io.dcloud.editor.js.contentassist.inferencing.JSAssistNodeTypeInferrer;
import io.dcloud.editor.js.parsing.ast.JSNode;

/**
 * Infers types around the node the caret is in, for finding the types expected there.
 */
public class JSCurrentNodeTypeInferrer extends JSAssistNodeTypeInferrer {

	public JSCurrentNodeTypeInferrer(JSScope scope, Project project, TextDocument document, JSIndexQueryHelper queryHelper,
			JSNode currentNode) {
		super(scope, project, document, queryHelper);
		setCurrentNode(currentNode);
	}
}
