/*
 * A file, its scope, a list of node indexes and a start offset.
 */
package com.prirovio.language;

import java.util.List;

public class LocateDOMNodeRequest {
	public String scope;
	public String filePath;
	public List<Integer> nodeIndexs;
	public int startOffset;
}
