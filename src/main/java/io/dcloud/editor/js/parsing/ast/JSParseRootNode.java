package io.dcloud.editor.js.parsing.ast;

import io.dcloud.editor.js.inferencing.JSScope;
import io.dcloud.editor.js.inferencing.JSSymbolCollector;
import io.dcloud.parsing.ast.IParseNode;
import io.dcloud.parsing.ast.IParseRootNode;

import java.net.URI;

/**
 * The root of a JavaScript tree: the top-level statements. It keeps the source, from which the
 * nodes below print, and the comments.
 */
public class JSParseRootNode extends JSNode implements IParseRootNode {

	private final String fSource;
	private IParseNode[] fComments = new IParseNode[0];
	private boolean fSFC;
	private URI fURI;
	private boolean fDelay;
	private JSScope fGlobals;

	public JSParseRootNode() {
		this(null);
	}

	public JSParseRootNode(String source) {
		super(JSNodeTypes.ROOT);
		fSource = source;
	}

	/**
	 * @return the source text from start to end, both document offsets and the end inclusive
	 */
	String getSource(int start, int end) {
		if (fSource == null) {
			return "";
		}
		int begin = Math.max(0, Math.min(start - getStartingOffset(), fSource.length()));
		return fSource.substring(begin, Math.max(begin, Math.min(end - getStartingOffset() + 1, fSource.length())));
	}

	@Override
	public IParseNode[] getCommentNodes() {
		return fComments;
	}

	public void setCommentNodes(IParseNode[] comments) {
		fComments = comments;
	}

	/**
	 * @return true for the script of a single-file component
	 */
	public boolean isSFC() {
		return fSFC;
	}

	public void setSFC(boolean sfc) {
		fSFC = sfc;
	}

	/**
	 * Tells the file the source comes from.
	 */
	public void setURI(URI uri) {
		fURI = uri;
	}

	/**
	 * Offsets count characters whatever the encoding the source was read with, so nothing changes.
	 */
	public void setUtf8(boolean utf8) {
	}

	/**
	 * Lets the building of the scopes pause now and then, as background builds do.
	 */
	public void setDelay(boolean delay) {
		fDelay = delay;
	}

	/**
	 * @return the scopes of the program, built on the first call and kept
	 */
	public synchronized JSScope getGlobals() {
		if (fGlobals == null) {
			fGlobals = JSSymbolCollector.collect(this, fDelay);
		}
		return fGlobals;
	}

	@Override
	public void accept(JSTreeWalker walker) {
		walker.visit(this);
	}
}
