/*
 * Stands in for com.atlassian.sourcemap.SourceMapImpl of the Atlassian source map library, which
 * no registry here serves: hands a Source Map v3 document on to the closure compiler's consumer.
 */
package com.atlassian.sourcemap;

import com.google.debugging.sourcemap.SourceMapConsumerV3;
import com.google.debugging.sourcemap.SourceMapParseException;
import com.google.debugging.sourcemap.proto.Mapping.OriginalMapping;

public class SourceMapImpl implements SourceMap {

	private final SourceMapConsumerV3 consumer = new SourceMapConsumerV3();

	public SourceMapImpl(String json) {
		try {
			consumer.parse(json);
		} catch (SourceMapParseException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * The consumer counts lines and columns from 1 and has no column 0.
	 */
	@Override
	public Mapping getMapping(int lineNumber, int column) {
		final OriginalMapping mapping = consumer.getMappingForLine(lineNumber + 1, Math.max(column, 1));
		return mapping == null ? null : new Mapping() {
			public String getSourceFileName() {
				return mapping.getOriginalFile();
			}

			public int getSourceLine() {
				return mapping.getLineNumber() - 1;
			}
		};
	}
}
