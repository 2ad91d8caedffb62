package com.prirovio.console.core;

import com.google.gson.Gson;
import com.prirovio.language.LanguageServer;
import com.prirovio.thrift.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The consoles, one per id. Their lines go to the IDE as "console/println" requests with the
 * console id and the message; "CONSOLE_ERROR:" starts an error line.
 */
public class ConsoleTools {

	/** Last line of a run; the console's listener is then told it has stopped. */
	public static final String EXIT_MESSAGE = "EXIT PROCESS FROM JAVA";

	private static final Map<String, MessageQueue> consoles = new ConcurrentHashMap<String, MessageQueue>();

	/**
	 * A console already open under the id is replaced.
	 */
	public static void addConsoleListener(String id, IConsoleListener listener) {
		consoles.put(id, new MessageQueue(id, listener));
		listener.consoleStarted();
	}

	/**
	 * Null when the listener has no console.
	 */
	public static MessageQueue getMessageQueue(IConsoleListener listener) {
		for (MessageQueue queue : consoles.values()) {
			if (queue.listener == listener) {
				return queue;
			}
		}
		return null;
	}

	public static void removeConsoleListener(IConsoleListener listener) {
		consoles.values().removeIf(queue -> queue.listener == listener);
	}

	/**
	 * Sends one line to the IDE. The exit line closes a console still open and stops its listener.
	 */
	static void send(MessageQueue queue, String message) {
		try {
			Request request = new Request();
			request.serviceName = "console/println";
			Map<String, String> params = new HashMap<>();
			params.put("id", queue.id);
			params.put("message", message);
			request.jsonBody = new Gson().toJson(params);
			LanguageServer.transport.write(request);
			if (EXIT_MESSAGE.equals(message) && consoles.remove(queue.id, queue)) {
				queue.listener.consoleStoped();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
