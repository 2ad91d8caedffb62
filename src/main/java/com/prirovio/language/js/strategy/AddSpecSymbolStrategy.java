package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import java.util.Collection;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposals that only the context of a location (Vue or a quick app) calls for, at any kind of
 * location; no such symbols are defined for the contexts this server knows.
 */
public class AddSpecSymbolStrategy extends CommonStrategy {

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
	}
}
