package com.prirovio.language.rpc;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.lsp4j.jsonrpc.messages.ResponseMessage;

/**
 * The reply to one request; its result is the JSON the other side sent.
 */
public class ResponseMessageFuture extends CompletableFuture<ResponseMessage> {

	private static final long TIMEOUT_SECONDS = 10;

	/**
	 * Waits for the reply; null when none comes in time.
	 */
	@Override
	public ResponseMessage get() {
		try {
			return super.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
