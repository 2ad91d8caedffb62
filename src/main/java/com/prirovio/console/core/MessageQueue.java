package com.prirovio.console.core;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Lines for one console. They wait, in order, with those of all consoles until the console
 * thread sends them to the IDE.
 */
public class MessageQueue {

	static final BlockingQueue<Map.Entry<MessageQueue, String>> LINES = new LinkedBlockingQueue<Map.Entry<MessageQueue, String>>();

	/** Console id, the uuid of the device. */
	final String id;

	final IConsoleListener listener;

	MessageQueue(String id, IConsoleListener listener) {
		this.id = id;
		this.listener = listener;
	}

	public void putMessage(String message) {
		LINES.add(new SimpleEntry<MessageQueue, String>(this, message));
	}
}
