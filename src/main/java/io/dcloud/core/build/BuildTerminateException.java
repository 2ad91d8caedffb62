package io.dcloud.core.build;

/**
 * Thrown when an index build is stopped before it ends.
 */
public class BuildTerminateException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
