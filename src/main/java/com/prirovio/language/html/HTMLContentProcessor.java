/*
 * Completion is routed by the partition type of the character before the caret. Script partitions
 * go to a new JavaScript processor limited to the script's range, and style partitions go to a CSS
 * processor limited to the style range. Text between "{{ }}" goes to a nested processor picked by
 * the document scope. Everything else is handled by lexing the whole document and working out the
 * tag context around the caret. Each proposal is a Completion that replaces the text from its
 * start up to the caret. On every path that returns proposals, options.prefix is set to that
 * replaced text.
 */
package com.prirovio.language.html;

import com.prirovio.language.AbstractCompletionInfo;
import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Completion;
import com.prirovio.language.HTMLCompletionInfo;
import com.prirovio.language.IDocumentProvider;
import com.prirovio.language.Options;
import com.prirovio.language.css.CSSContentProcessor;
import com.prirovio.language.js.JSContentProcessor;

import io.dcloud.editor.css.contentassist.LocationType;
import io.dcloud.editor.html.contentassist.HTMLIndexQueryHelper;
import io.dcloud.editor.html.contentassist.model.AttributeElement;
import io.dcloud.editor.html.contentassist.model.ElementElement;
import io.dcloud.editor.html.contentassist.model.EventElement;
import io.dcloud.editor.html.contentassist.model.ValueElement;
import io.dcloud.editor.html.ext.CommonSpecialListHandler;
import io.dcloud.editor.html.parsing.lexer.HTMLLexemeProvider;
import io.dcloud.editor.html.parsing.lexer.HTMLTokenType;
import io.dcloud.editor.js.contentassist.index.JSIndexReader;
import io.dcloud.index.core.Index;
import io.dcloud.parsing.lexer.IRange;
import io.dcloud.parsing.lexer.Lexeme;
import io.dcloud.parsing.lexer.Range;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Serves HTML documents, partitioned by {@link HTMLDocumentProvider}: the scripts in them as
 * JavaScript, style sheets and style attributes as CSS, template expressions through the nested
 * processor of the scope, and tags with the elements, attributes, events and values of the
 * metadata and the project.
 */
public class HTMLContentProcessor extends CommonContentProcessor {

	/**
	 * @return the tokens of the whole document
	 */
	public static HTMLLexemeProvider createLexemeProvider(IDocument document, int offset) {
		// The offset argument is not used: the lexer always gets the full text, starting from 0.
		return new HTMLLexemeProvider(document.get(), 0);
	}

	/**
	 * @return the content of the script or style element at the offset of a partitioned document
	 */
	public static IRange getActiveScriptRange(IDocument document, int offset) throws BadLocationException {
		ITypedRegion region = document.getPartition(offset);
		// The ending offset is inclusive, hence the -1: a partition at 10 of length 5 gives the
		// range 10 to 14.
		return new Range(region.getOffset(), region.getOffset() + region.getLength() - 1);
	}

	/**
	 * Completes what the text before the offset belongs to, and sets the prefix of the options to
	 * the text the proposals replace.
	 */
	@Override
	public ICompletionProposal[] computeCompletions(Options options) {
		IDocument document = getJFaceDocument();
		try {
			// The partition of the character before the caret decides the context, so a caret
			// right after the last typed character still counts as inside that partition. At
			// offset 0 the empty type falls through to the template and tag paths.
			String type = options.offset > 0 ? document.getPartition(options.offset - 1).getType() : "";
			if (type.startsWith("__js_")) {
				// The script's bounds travel in the options, so the JavaScript processor works on
				// that range of the shared document only.
				IRange script = getActiveScriptRange(document, options.offset - 1);
				options.range_start = script.getStartingOffset();
				options.range_length = script.getLength();
				JSContentProcessor processor = new JSContentProcessor();
				processor.init(getDocument(), getProject());
				return processor.computeCompletions(options);
			}
			if (type.startsWith("__css_")) {
				// False because the content of a style element holds whole rules with selectors,
				// not bare declarations.
				return computeStyle(getActiveScriptRange(document, options.offset - 1), false, options);
			}
			// Only the "source.ux.html" and "source.nml" scopes get the quick app rules; every
			// other scope, plain HTML included, gets the Vue rules.
			String scope = getDocument().getScope();
			INestedContentProcessor nested = "source.ux.html".equals(scope) || "source.nml".equals(scope)
					? new UXNestedContentProcessor() : new VueNestedContentProcessor();
			nested.init(getProject(), getDocument());
			// A non-null region means the caret is inside a template expression in text, which the
			// nested processor completes on its own.
			ITypedRegion template = nested.matches(getProject(), document, options);
			if (template != null) {
				return nested.computeCompletions(getProject(), document, template, options);
			}
			return computeTagCompletions(document, options, nested);
		} catch (BadLocationException e) {
			// an offset outside the document has no proposals
		}
		// Reached only after a BadLocationException, because every other path returns above.
		return super.computeCompletions(options);
	}

	/**
	 * @param declarations
	 *            true for the value of a style attribute, which holds declarations only
	 */
	private ICompletionProposal[] computeStyle(IRange range, boolean declarations, Options options) {
		// The instance initializer sets _activeRange before init runs, so the CSS processor sees
		// only the given range.
		CSSContentProcessor processor = new CSSContentProcessor() {
			{
				_activeRange = range;
			}

			@Override
			protected LocationType getFallbackLocationType() {
				// A style attribute value has no selector, so anything not otherwise recognized is
				// treated as inside a rule.
				return declarations ? LocationType.INSIDE_RULE : super.getFallbackLocationType();
			}
		};
		processor.init(getDocument(), getProject());
		return processor.computeCompletions(options);
	}

	/**
	 * Proposes element names after "<", attribute names and events in a start tag, and the values
	 * of the attribute whose quotes hold the offset.
	 */
	private ICompletionProposal[] computeTagCompletions(IDocument document, Options options, INestedContentProcessor nested)
			throws BadLocationException {
		int offset = options.offset;
		HTMLLexemeProvider lexemes = createLexemeProvider(document, offset);
		// Finds the lexeme at or before the character just before the caret.
		int index = lexemes.getLexemeFloorIndex(offset - 1);
		Lexeme<HTMLTokenType> lexeme = lexemes.getLexeme(index);
		// Without a lexeme, as in an empty document, there is nothing to complete.
		if (lexeme == null) {
			return new ICompletionProposal[0];
		}
		HTMLTokenType type = lexeme.getType();
		// Touching means the lexeme reaches the character just before the caret. With the caret at
		// 10 and a lexeme ending at 8, a space separates them, so it is not touching.
		boolean touching = lexeme.getEndingOffset() >= offset - 1;
		int tag = index;
		// Walks back over every lexeme whose type is declared at or after TAG_NAME to reach the
		// lexeme that opens the tag, so this depends on the declaration order of HTMLTokenType.
		while (tag > 0 && lexemes.getLexeme(tag).getType().compareTo(HTMLTokenType.TAG_NAME) >= 0) {
			tag--;
		}
		HTMLIndexQueryHelper helper = HTMLIndexQueryHelper.createIndexHelper(getProject(), getDocument());
		Index projectIndex = getProject().getIndex();
		// The keys are names used as tags, and the values are the element names they stand for, as
		// the lookups below use them.
		Map<String, String> easycoms = new JSIndexReader().getEasycoms(projectIndex, false);
		// The caret lexeme must come after the opening lexeme, so a caret right on "<" is not
		// counted as inside a start tag.
		boolean inStartTag = lexemes.getLexeme(tag).getType() == HTMLTokenType.TAG_START && tag < index;
		String element = inStartTag ? lexemes.getLexeme(tag + 1).getText() : "";
		// the tag of an easycom name names the element it stands for
		element = easycoms.getOrDefault(element, element);
		List<ICompletionProposal> proposals = new ArrayList<ICompletionProposal>();
		int start = offset;
		// Element names are proposed in three cases: right after a "<" typed in text, touching a
		// tag start, or inside the name that directly follows one.
		if (touching && (type == HTMLTokenType.TEXT && document.getChar(offset - 1) == '<' || type == HTMLTokenType.TAG_START
				|| type == HTMLTokenType.TAG_NAME && lexemes.getLexeme(index - 1).getType() == HTMLTokenType.TAG_START)) {
			// Inside a name, the whole name is replaced, so "<di" replaces "di". Otherwise the
			// proposal is inserted at the caret.
			start = type == HTMLTokenType.TAG_NAME ? lexeme.getStartingOffset() : offset;
			// an element that an easycom name stands for is proposed by that name
			for (ElementElement e : helper.getElements(projectIndex)) {
				if (!easycoms.containsValue(e.getName())) {
					proposeElement(proposals, e.getName(), e, start, offset);
				}
			}
			// Each easycom name is proposed with its element's metadata; a name whose element the
			// index does not know is skipped.
			for (Map.Entry<String, String> easycom : easycoms.entrySet()) {
				ElementElement e = helper.getElement(projectIndex, easycom.getValue());
				if (e != null) {
					proposeElement(proposals, easycom.getKey(), e, start, offset);
				}
			}
		} else if (inStartTag && type == HTMLTokenType.ATTRIBUTE_VALUE && touching) {
			String text = lexeme.getText();
			// Tells apart a closed value ("red" in quotes), an open one (a quote followed by re)
			// and an unquoted one (red).
			char quote = text.charAt(0);
			boolean quoted = quote == '"' || quote == '\'';
			// The length check keeps a lone quote from counting as both the opening and the
			// closing quote.
			boolean closed = quoted && text.length() > 1 && text.charAt(text.length() - 1) == quote;
			Lexeme<HTMLTokenType> name = lexemes.getLexeme(index - 2);
			// Nothing is proposed once the caret is past the closing quote. For a quoted "red" at
			// 20 to 24, a caret at 25 gives offset-1 == 24. Nothing is proposed either unless the
			// value follows "=" and an attribute name.
			if (closed && offset - 1 == lexeme.getEndingOffset() || lexemes.getLexeme(index - 1).getType() != HTMLTokenType.EQUAL
					|| name.getType() != HTMLTokenType.ATTRIBUTE) {
				return new ICompletionProposal[0];
			}
			// The value range excludes the quotes: a quoted "red" at 20 to 24 gives the range 21
			// to 23.
			start = lexeme.getStartingOffset() + (quoted ? 1 : 0);
			IRange value = new Range(start, lexeme.getEndingOffset() - (closed ? 1 : 0));
			String attribute = name.getText();
			if ("style".equals(attribute)) {
				return computeStyle(value, true, options);
			}
			// Values the template language treats as expressions are completed by the nested
			// processor instead of from metadata.
			if (nested.hasAttrubute(element, attribute, value)) {
				return nested.computeAttrubuteValues(getProject(), document, value, element, attribute, options);
			}
			for (AttributeElement a : helper.getAttributes(projectIndex, element)) {
				if (attribute.equals(a.getName())) {
					Set<ICompletionProposal> special = new LinkedHashSet<ICompletionProposal>();
					// A non-null range means the special list handler served this attribute type.
					// Its own proposals and prefix then win over the metadata values.
					IRange replaced = CommonSpecialListHandler.computeProposals(a.getType(), getProject(), getDocument(), offset,
							value, special, null, options.activeChar, options.autoActivated);
					if (replaced != null) {
						options.prefix = document.get(replaced.getStartingOffset(), offset - replaced.getStartingOffset());
						return special.toArray(new ICompletionProposal[special.size()]);
					}
					// The metadata values replace from just after the opening quote to the caret.
					for (ValueElement v : a.getValues()) {
						propose(proposals, Completion.Type.ATTRIBUTE, v.getName(), v.getName(), start, offset, v.getDescription(),
								new HTMLCompletionInfo(v));
					}
				}
			}
		} else if (inStartTag && (type == HTMLTokenType.ATTRIBUTE || !touching && type != HTMLTokenType.EQUAL)) {
			start = touching ? lexeme.getStartingOffset() : offset;
			// Events take "@" when the typed text starts with "@" or the document is Vue, and "on"
			// otherwise, so "click" becomes "@click" or "onclick".
			String event = document.get(start, offset - start).startsWith("@") || getDocument().isVue() ? "@" : "on";
			for (AttributeElement a : helper.getAttributes(projectIndex, element)) {
				proposeAttribute(proposals, a.getName(), start, offset, a.getDescription(), new HTMLCompletionInfo(a));
			}
			for (EventElement e : helper.getEvents(projectIndex, element)) {
				proposeAttribute(proposals, event + e.getName(), start, offset, e.getDescription(), new HTMLCompletionInfo(e));
			}
		}
		// In the element case after "<di" this is "di". When nothing was proposed it is the empty
		// string.
		options.prefix = document.get(start, offset - start);
		return proposals.toArray(new ICompletionProposal[proposals.size()]);
	}

	private static void proposeElement(List<ICompletionProposal> proposals, String name, ElementElement element, int start,
			int offset) {
		propose(proposals, Completion.Type.KEYWORD, name, name, start, offset, element.getDescription(), new HTMLCompletionInfo(element));
	}

	/**
	 * Proposes the attribute with empty quotes, the caret between them, to go on with its value.
	 */
	private static void proposeAttribute(List<ICompletionProposal> proposals, String name, int start, int offset,
			String description, AbstractCompletionInfo info) {
		// For "class" at 30, the text class="" is inserted and the selection 30+5+2=37 falls
		// between the two quotes.
		Completion completion = propose(proposals, Completion.Type.ATTRIBUTE, name, name + "=\"\"", start, offset, description, info);
		completion.selectionOffset = start + name.length() + 2;
		completion.triggerAssist = true;
	}

	private static Completion propose(List<ICompletionProposal> proposals, Completion.Type type, String name,
			String replaceString, int start, int offset, String description, AbstractCompletionInfo info) {
		// The inclusive end is the character before the caret. When start equals the caret, the
		// range is empty and the completion is a pure insertion.
		Completion completion = Completion.create(type, name, replaceString, new Range(start, offset - 1));
		completion.detail = description;
		completion.info = info;
		proposals.add(completion);
		return completion;
	}

	@Override
	protected IDocumentProvider getDocumentProvider() {
		return new HTMLDocumentProvider();
	}
}
