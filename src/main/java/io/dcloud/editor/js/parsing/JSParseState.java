package io.dcloud.editor.js.parsing;

import io.dcloud.parsing.ParseState;

public class JSParseState extends ParseState {

	private final boolean fCollectComments;
	private final boolean fAttachDocumentation;
	private boolean fEnableJsx;
	private boolean fNeedSleep = true;

	public JSParseState(String source) {
		this(source, 0, true, true);
	}

	/**
	 * @param collectComments
	 *            keep the comments on the root node
	 * @param attachDocumentation
	 *            give the nodes the documentation of the doc comments before them
	 */
	public JSParseState(String source, int startingOffset, boolean collectComments, boolean attachDocumentation) {
		super(source, startingOffset);
		fCollectComments = collectComments;
		fAttachDocumentation = attachDocumentation;
	}

	public boolean isCollectComments() {
		return fCollectComments;
	}

	public boolean isAttachDocumentation() {
		return fAttachDocumentation;
	}

	public void setEnableJsx(boolean enable) {
		fEnableJsx = enable;
	}

	public boolean isEnableJsx() {
		return fEnableJsx;
	}

	/**
	 * @param needSleep
	 *            false when the parse runs without pauses for background work
	 */
	public void setNeedSleep(boolean needSleep) {
		fNeedSleep = needSleep;
	}
}
