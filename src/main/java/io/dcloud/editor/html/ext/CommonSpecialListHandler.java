package io.dcloud.editor.html.ext;

import com.prirovio.language.Completion;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.JSClientDbNode;

import io.dcloud.core.util.StringUtil;
import io.dcloud.editor.common.extensions.ISpecialValueListLocationType;
import io.dcloud.editor.common.extensions.SpecialValueLocationType;
import io.dcloud.editor.js.htmlext.IJSActivationCharAware;
import io.dcloud.editor.js.htmlext.IJSCurrentNodeAware;
import io.dcloud.editor.js.parsing.ast.JSNode;
import io.dcloud.parsing.lexer.IRange;

import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * A list of values that a type stands for beyond its metadata, such as the fields of a database
 * collection; the lists are registered by the name of that type.
 */
public abstract class CommonSpecialListHandler {

	private static final Map<String, Supplier<CommonSpecialListHandler>> HANDLERS = Map.of("DBFieldString",
			DBFieldSpecialListHandler::new, "JQLString", DBFieldSpecialListHandler::new, "ValidateFunction",
			ValidateFunctionSpecialListHandlder::new, "HTMLStyleObject", HTMLStyleObjectSpecialListHandler::new);

	private Project fProject;
	private TextDocument fDocument;

	/**
	 * Proposes the values of the type's list: in an attribute value of the markup when no node is
	 * given, else in that string of the page's JavaScript.
	 * 
	 * @return the range the proposals replace, null when the type has no list
	 */
	public static IRange computeProposals(String type, Project project, TextDocument document, int offset,
			IRange replaceRange, Set<ICompletionProposal> result, JSNode node, char activationChar, boolean autoActivated) {
		Supplier<CommonSpecialListHandler> supplier = type == null ? null : HANDLERS.get(type);
		if (supplier == null) {
			return null;
		}
		CommonSpecialListHandler handler = supplier.get();
		handler.fProject = project;
		handler.fDocument = document;
		if (handler instanceof ISpecialValueListLocationType) {
			((ISpecialValueListLocationType) handler).setLocationType(node == null ? SpecialValueLocationType.IN_HTML
					: SpecialValueLocationType.IN_JS_HTML);
		}
		if (handler instanceof IJSCurrentNodeAware) {
			((IJSCurrentNodeAware) handler).setCurrentNode(node);
		}
		if (handler instanceof IJSActivationCharAware) {
			((IJSActivationCharAware) handler).setActivationChar(activationChar);
			((IJSActivationCharAware) handler).setAutoActivated(autoActivated);
		}
		handler.doComputeSpecialProposals(offset, replaceRange, result, node == null);
		return handler instanceof ISpecialValueListLocationType ? ((ISpecialValueListLocationType) handler).getReplaceRange()
				: replaceRange;
	}

	public abstract void doComputeSpecialProposals(int offset, IRange replaceRange, Set<ICompletionProposal> result,
			boolean isHTML);

	protected Project getProject() {
		return fProject;
	}

	protected TextDocument getDocument() {
		return fDocument;
	}

	/**
	 * @return whether assist opened by typing goes on: only for a known text and a character that
	 *         opens a string or continues a word
	 */
	protected boolean checkNeedReContentAssist(String text, char activationChar) {
		return StringUtil.isNotEmpty(text)
				&& (activationChar == '"' || activationChar == '\'' || Character.isLetterOrDigit(activationChar));
	}

	/**
	 * Proposes each name with its description.
	 */
	protected void addProposals(IRange replaceRange, Set<ICompletionProposal> result, Map<String, String> nameToDesc,
			Completion.Type type, int relevance, boolean isHTML) {
		for (Map.Entry<String, String> value : nameToDesc.entrySet()) {
			result.add(createCompletionSchema(type, value.getKey(), value.getValue(), replaceRange, null, relevance));
		}
	}

	/**
	 * A proposal inserting its name over the range; a priority that is not positive keeps the
	 * default.
	 */
	protected Completion createCompletionSchema(Completion.Type type, String name, String description,
			IRange replaceRange, String fileLocation, int priority) {
		Completion completion = Completion.create(type, name, name, replaceRange);
		completion.detail = description;
		completion.source = fileLocation;
		if (priority > 0) {
			completion.priority = priority;
		}
		return completion;
	}

	/**
	 * @return the collection of that name, from its schema in the project, null if it has none
	 */
	protected JSClientDbNode.ClientDBCollection parseSchema(String name) throws Exception {
		return new JSClientDbNode(getProject()).parseSchema(name);
	}
}
