/*
 * Content processor whose completion and function-detail queries both return null, leaving the
 * remaining behaviour to CommonContentProcessor.
 */
package com.prirovio.language;

import java.util.HashMap;
import java.util.List;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

public class CommonLspContentProcessor extends CommonContentProcessor {

    @Override
    public ICompletionProposal[] computeCompletions(Options options) {
        return null;
    }

    @Override
    public List<HashMap<String, Object>> getFuncDetail(Options option) {
        return null;
    }

}
