package com.prirovio.console.core;

/**
 * Owner of a console, told when the console starts and when it has stopped.
 */
public interface IConsoleListener {

	public void consoleStarted();

	public void consoleStoped();
}
