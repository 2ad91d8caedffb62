package com.prirovio.launcher.core.exception;

/**
 * A failed device operation; the message is shown on the console.
 */
public class OperateException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The run cannot go on and its console is stopped. */
	private final boolean needStop;

	public OperateException(String message) {
		this(message, false);
	}

	public OperateException(String message, boolean needStop) {
		super(message);
		this.needStop = needStop;
	}

	/**
	 * alert asks for the message to be shown prominently; the console shows it like any other.
	 */
	public OperateException(String message, boolean needStop, boolean alert) {
		this(message, needStop);
	}

	public boolean isNeedStop() {
		return needStop;
	}
}
