/*
 * Stands in for com.atlassian.sourcemap.SourceMapImpl of the Atlassian source map library, which
 * no registry here serves: reads a Source Map v3 document for SourceMap.getMapping.
 */
package com.atlassian.sourcemap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SourceMapImpl implements SourceMap {

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	private final List<String> sources = new ArrayList<String>();

	/** Per generated line, its segments as {column, source index, source line}. */
	private final List<List<int[]>> lines = new ArrayList<List<int[]>>();

	public SourceMapImpl(String json) {
		JsonObject map = JsonParser.parseString(json).getAsJsonObject();
		String root = map.has("sourceRoot") ? map.get("sourceRoot").getAsString() : "";
		for (JsonElement source : map.getAsJsonArray("sources")) {
			sources.add(root + source.getAsString());
		}
		// Every field but the column is relative to the previous segment of the document.
		int source = 0, sourceLine = 0, sourceColumn = 0;
		for (String line : map.get("mappings").getAsString().split(";", -1)) {
			List<int[]> segments = new ArrayList<int[]>();
			int column = 0;
			for (String segment : line.split(",")) {
				if (segment.isEmpty()) {
					continue;
				}
				int[] fields = decode(segment);
				column += fields[0];
				if (fields.length >= 4) {
					source += fields[1];
					sourceLine += fields[2];
					sourceColumn += fields[3];
					segments.add(new int[] { column, source, sourceLine });
				}
			}
			lines.add(segments);
		}
	}

	/**
	 * The last segment at or before the column, or the line's first when the column comes before
	 * them all.
	 */
	@Override
	public Mapping getMapping(int lineNumber, int column) {
		if (lineNumber < 0 || lineNumber >= lines.size() || lines.get(lineNumber).isEmpty()) {
			return null;
		}
		int[] found = lines.get(lineNumber).get(0);
		for (int[] segment : lines.get(lineNumber)) {
			if (segment[0] <= column) {
				found = segment;
			}
		}
		final String file = sources.get(found[1]);
		final int line = found[2];
		return new Mapping() {
			public String getSourceFileName() {
				return file;
			}

			public int getSourceLine() {
				return line;
			}
		};
	}

	/** Base64 VLQ values of one segment. */
	private static int[] decode(String segment) {
		int[] values = new int[segment.length()];
		int n = 0, value = 0, shift = 0;
		for (char c : segment.toCharArray()) {
			int digit = BASE64.indexOf(c);
			value += (digit & 31) << shift;
			if ((digit & 32) != 0) {
				shift += 5;
			} else {
				values[n++] = (value & 1) == 0 ? value >> 1 : -(value >> 1);
				value = 0;
				shift = 0;
			}
		}
		return Arrays.copyOf(values, n);
	}
}
