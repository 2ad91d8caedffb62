package com.prirovio.launcher.core;

import com.prirovio.launcher.core.exception.OperateException;

/**
 * A console that device output is printed to.
 */
public interface IPrintlnable {

	public void printlnToConsole(String message);

	/**
	 * Prints the message as an error line.
	 */
	public void printlnToConsole(String message, OperateException e);
}
