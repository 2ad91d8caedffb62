package com.prirovio.console.core;

import java.util.Map;

/**
 * Starts the thread that sends console lines to the IDE.
 */
public class ConsoleThreadStartup {

	/** uuid of the device last given a launch id. */
	public static String id;

	private static Thread thread;

	/**
	 * Starts the thread once; later calls do nothing.
	 */
	public void earlyStartup() {
		synchronized (ConsoleThreadStartup.class) {
			if (thread != null) {
				return;
			}
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (true) {
							Map.Entry<MessageQueue, String> line = MessageQueue.LINES.take();
							ConsoleTools.send(line.getKey(), line.getValue());
						}
					} catch (InterruptedException e) {
					}
				}
			}, "console");
			thread.setDaemon(true);
			thread.start();
		}
	}
}
