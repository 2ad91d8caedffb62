package com.prirovio.language.js.strategy;

import com.prirovio.language.js.LocationInfo;

import java.util.Collection;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * Proposes the members of one type as the index knows it, such as those of Vue.
 */
public class AddIndexPropertyElementStrategy extends CommonStrategy {

	private final String fTypeName;

	public AddIndexPropertyElementStrategy(String typeName) {
		fTypeName = typeName;
	}

	@Override
	protected void doCompute(Collection<ICompletionProposal> result, LocationInfo location, int offset) {
		addTypePropertiesByIndex(result, fTypeName, offset, 0, null);
	}
}
