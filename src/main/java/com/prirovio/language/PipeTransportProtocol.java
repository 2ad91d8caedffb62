/*
 * Requests from the IDE are read line by line on the thread that calls read and run on a cached
 * thread pool, each result sent back as one line. Replies complete the futures that write leaves
 * in fPending under the request's uuid. send is the only writer, locking the captured standard
 * output so lines from different threads never mix.
 */
package com.prirovio.language;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.prirovio.thrift.Request;
import com.prirovio.thrift.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Talks to the IDE over the standard streams, one JSON object a line in each direction: a Request
 * or a Response with the field names of the Thrift service. Replies are matched to requests by
 * id. The server's own printing goes to standard error, and the server exits when its input ends
 * or the IDE process is gone.
 */
public class PipeTransportProtocol implements ITransportProtocol {

	private static final long DEFAULT_TIMEOUT = 10000;

	/**
	 * Captured when fields are initialised, before the constructor redirects System.out to
	 * standard error, so it keeps the real standard output.
	 */
	private final PrintStream fOut = System.out;
	private final Map<String, CompletableFuture<Response>> fPending = new ConcurrentHashMap<String, CompletableFuture<Response>>();
	private final Gson fGson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			// Fields whose names begin with a double underscore are neither written nor read.
			return f.getName().startsWith("__");
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	public PipeTransportProtocol() {
		System.setOut(System.err);
	}

	@Override
	public void read(RPCHandler handler) {
		LanguageServer.onTransportStarted();
		watchHost();
		ExecutorService workers = Executors.newCachedThreadPool();
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().startsWith("{")) {
					continue;
				}
				JsonObject message = JsonParser.parseString(line).getAsJsonObject();
				if (message.has("serviceName")) {
					Request request = fGson.fromJson(message, Request.class);
					// Running off the reading thread lets a handler call write and still receive
					// its reply.
					workers.execute(() -> {
						try {
							send(handler.execute(request));
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				} else {
					Response response = fGson.fromJson(message, Response.class);
					// A reply with no waiting future, say after a timeout, is dropped.
					CompletableFuture<Response> pending = fPending.get(String.valueOf(response.requestId));
					if (pending != null) {
						pending.complete(response);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		LanguageServer.doExit();
	}

	@Override
	public Response write(Request request) throws Exception {
		if (request.uuid == null) {
			request.uuid = UUID.randomUUID().toString();
		}
		CompletableFuture<Response> reply = new CompletableFuture<Response>();
		// Registered before sending so a quick reply finds its future.
		fPending.put(request.uuid, reply);
		try {
			send(request);
			// Waits the request's own timeout when set, else 10000 ms; a reply later than that
			// makes get throw.
			return reply.get(request.isSetTimeout() ? request.timeout : DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
		} finally {
			// Removed whatever the outcome, so answered, timed-out and failed calls leave nothing
			// behind.
			fPending.remove(request.uuid);
		}
	}

	private void send(Object message) {
		synchronized (fOut) {
			fOut.println(fGson.toJson(message));
			fOut.flush();
		}
	}

	/**
	 * Ends the server once the IDE process is gone.
	 */
	private void watchHost() {
		long pid;
		try {
			pid = Long.parseLong(LanguageServer.hostPid.trim());
		} catch (NumberFormatException e) {
			return;
		}
		Thread watcher = new Thread(() -> {
			// An unknown pid gives an empty Optional, read as ended; the check repeats every 3
			// seconds.
			while (ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					return;
				}
			}
			System.err.println("The host process " + pid + " has ended");
			LanguageServer.doExit();
		}, "host watcher");
		// As a daemon it never keeps the JVM alive by itself.
		watcher.setDaemon(true);
		watcher.start();
	}
}
