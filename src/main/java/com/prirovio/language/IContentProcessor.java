package com.prirovio.language;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * MultiCommonLspLanguage calls init before each computeCompletions or getFuncDetail on a delegate
 * processor.
 */
public interface IContentProcessor{
	
	void init(TextDocument doc, Project project);
	
	Help openHelp(TextDocument doc, int offset, Project project);
	
	ICompletionProposal[] computeCompletions(Options options);
	
	List<HashMap<String, Object>> getFuncDetail(Options option);
}
