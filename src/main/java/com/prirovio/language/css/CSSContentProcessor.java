package com.prirovio.language.css;

import com.prirovio.language.CommonContentProcessor;
import com.prirovio.language.Options;

import io.dcloud.parsing.lexer.IRange;

import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Completes CSS, LESS and SCSS.
 */
public class CSSContentProcessor extends CommonContentProcessor {

	private Options fOptions;

	public void setOptions(Options options) {
		fOptions = options;
	}

	/**
	 * Adds the number proposals of a pixel value, such as its rem and upx equivalents.
	 */
	public void checkAndAddNumProposals(List<ICompletionProposal> proposals, String pixelValue, IRange replaceRange) {
	}
}
