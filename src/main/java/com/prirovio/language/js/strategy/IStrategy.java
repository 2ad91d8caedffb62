package com.prirovio.language.js.strategy;

import com.prirovio.language.Options;
import com.prirovio.language.Project;
import com.prirovio.language.TextDocument;
import com.prirovio.language.js.LocationInfo;

import io.dcloud.editor.js.contentassist.JSIndexQueryHelper;

import java.util.Collection;

import org.eclipse.jface.text.contentassist.ICompletionProposal;

/**
 * One source of JavaScript proposals for a kind of location.
 */
public interface IStrategy {

	void init(Options option, TextDocument document, Project project);

	void setIndexHelper(JSIndexQueryHelper indexHelper);

	Collection<ICompletionProposal> compute(LocationInfo location, int offset);

	/**
	 * @return the strategies this one hands part of its work to
	 */
	IStrategy[] getDependStrategies();
}
