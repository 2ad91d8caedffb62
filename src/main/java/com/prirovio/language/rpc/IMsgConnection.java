package com.prirovio.language.rpc;

/**
 * A JSON-RPC connection to a child process.
 */
public interface IMsgConnection {

	void onNotify(String method, IRPCHandler handler);

	/**
	 * Starts reading the messages of the other side.
	 */
	void listen();

	ResponseMessageFuture request(String method, Object params);
}
