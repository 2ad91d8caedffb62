package com.prirovio.language.html;

import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;

import io.dcloud.parsing.lexer.IRange;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Completes the expressions a template language embeds in markup: in text and in attribute
 * values.
 */
public interface INestedContentProcessor {

	void init(Project project, TextDocument document);

	/**
	 * @param valueRange
	 *            the value without its quotes
	 * @return whether the attribute's value is an expression
	 */
	boolean hasAttrubute(String elementName, String attributeName, IRange valueRange);

	/**
	 * @return the expression in text at the offset of the options, null when there is none
	 */
	ITypedRegion matches(Project project, IDocument document, Options option);

	ICompletionProposal[] computeCompletions(Project project, IDocument document, ITypedRegion region, Options option);

	ICompletionProposal[] computeAttrubuteValues(Project project, IDocument document, IRange valueRange,
			String elementName, String attributeName, Options option);
}
