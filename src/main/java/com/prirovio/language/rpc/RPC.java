/*
 * Builds connections that write requests to a child's standard input and read replies and
 * notifications from its standard output on a daemon thread. Each request gets the next integer id
 * and a future that waits in a pending map until a response with that id arrives. Each
 * notification goes to the handler registered for its method. A handler registered after listen
 * misses any notification that arrived earlier, because unhandled notifications are dropped.
 */
package com.prirovio.language.rpc;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageConsumer;
import org.eclipse.lsp4j.jsonrpc.json.StreamMessageProducer;
import org.eclipse.lsp4j.jsonrpc.messages.Message;
import org.eclipse.lsp4j.jsonrpc.messages.NotificationMessage;
import org.eclipse.lsp4j.jsonrpc.messages.RequestMessage;
import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage;

/**
 * JSON-RPC 2.0 over a child's standard streams, each message framed by a Content-Length header.
 */
public class RPC {

	/**
	 * @param log print every message that arrives
	 */
	public static IMsgConnection createMessageConnection(StdIO stdio, boolean log) {
		return new MsgConnection(stdio, log);
	}

	private static class MsgConnection implements IMsgConnection {
		/**
		 * Starts at 0, so the first request id is 1.
		 */
		private final AtomicInteger fNextId = new AtomicInteger();
		private final Map<String, IRPCHandler> fHandlers = new ConcurrentHashMap<String, IRPCHandler>();
		/**
		 * Keyed by the id as the messages return it, so request and response ids match as strings.
		 */
		private final Map<String, ResponseMessageFuture> fPending = new ConcurrentHashMap<String, ResponseMessageFuture>();
		private final MessageJsonHandler fJsonHandler = new MessageJsonHandler(Collections.emptyMap());
		private final StdIO fStdIO;
		private final StreamMessageConsumer fWriter;
		private final boolean fLog;

		MsgConnection(StdIO stdio, boolean log) {
			fStdIO = stdio;
			fLog = log;
			fWriter = new StreamMessageConsumer(stdio.getOutputStream(), fJsonHandler);
		}

		@Override
		public void onNotify(String method, IRPCHandler handler) {
			fHandlers.put(method, handler);
		}

		@Override
		public void listen() {
			StreamMessageProducer reader = new StreamMessageProducer(fStdIO.getInputStream(), fJsonHandler);
			// A daemon thread does not keep the JVM running once the other threads end.
			Thread thread = new Thread(() -> reader.listen(this::consume), "node connection");
			thread.setDaemon(true);
			thread.start();
		}

		private void consume(Message message) {
			if (fLog) {
				System.out.println(message);
			}
			if (message instanceof NotificationMessage) {
				NotificationMessage notification = (NotificationMessage) message;
				IRPCHandler handler = fHandlers.get(notification.getMethod());
				if (handler != null) {
					// The handler's return value is discarded and no reply is sent. Notifications
					// without a handler are ignored.
					handler.handle(notification.getParams());
				}
			} else if (message instanceof ResponseMessage) {
				// Removing the future means each one completes at most once. A response with an
				// unknown or already answered id is dropped, and requests from the other side fall
				// through both branches.
				ResponseMessageFuture future = fPending.remove(((ResponseMessage) message).getId());
				if (future != null) {
					future.complete((ResponseMessage) message);
				}
			}
		}

		@Override
		public ResponseMessageFuture request(String method, Object params) {
			RequestMessage request = new RequestMessage();
			request.setJsonrpc("2.0");
			request.setId(fNextId.incrementAndGet());
			request.setMethod(method);
			request.setParams(params);
			ResponseMessageFuture future = new ResponseMessageFuture();
			// The future is registered before the request is written, so a reply that arrives at
			// once on the reader thread still finds it.
			fPending.put(request.getId(), future);
			fWriter.consume(request);
			return future;
		}
	}
}
