package io.dcloud.build.util;

/**
 * A content assist request ran out of time.
 */
public class TimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
