/*
 * Stands in for com.atlassian.sourcemap.Mapping of the Atlassian source map library, which no
 * registry here serves: the part the launcher's log rewriting uses.
 */
package com.atlassian.sourcemap;

/**
 * The original position of a generated position.
 */
public interface Mapping {

	String getSourceFileName();

	/** 0-based. */
	int getSourceLine();
}
