/*
 * Stands in for the message class of a patched lsp4j that the released lsp4j lacks: a JSON-RPC
 * message read as a plain map. Written from its callers.
 */
package org.eclipse.lsp4j.jsonrpc.messages;

import java.util.Map;

public class MapResultMessage extends Message {

	private Map<String, Object> body;

	/**
	 * The id, or null for a notification.
	 */
	public String getId() {
		Object id = body.get("id");
		return id == null ? null : id.toString();
	}

	/**
	 * The whole message, with its method and params.
	 */
	public Map<String, Object> getBody() {
		return body;
	}

	public Object getResult() {
		return body.get("result");
	}
}
