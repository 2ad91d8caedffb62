/*
 * Stands in for com.atlassian.sourcemap.SourceMap of the Atlassian source map library, which no
 * registry here serves: the part the launcher's log rewriting uses.
 */
package com.atlassian.sourcemap;

/**
 * A Source Map v3 document.
 */
public interface SourceMap {

	/**
	 * The mapping at a 0-based generated line and column, or null.
	 */
	Mapping getMapping(int lineNumber, int column);
}
