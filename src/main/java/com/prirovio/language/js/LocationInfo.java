package com.prirovio.language.js;

import io.dcloud.editor.js.contentassist.LocationType;
import io.dcloud.editor.js.parsing.ast.JSParseRootNode;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.lexer.IRange;

/**
 * Where the caret of a completion request is: the kind of place, the node at it, the range the
 * typed word replaces, and "Vue" or "Context" when the code belongs to a component.
 */
public class LocationInfo {
	public LocationType type;
	public IRange range;
	public IParseNode activeNode;
	public JSParseRootNode ast;
	public IParseNode statement;
	public char activeChar;
	public boolean autoActivated;
	public String context;
}
