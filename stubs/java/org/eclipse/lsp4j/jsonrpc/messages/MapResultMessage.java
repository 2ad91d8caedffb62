/*
 * Stands in for a message class of a patched lsp4j: a JSON-RPC message read as a plain map. The
 * released lsp4j reads every message into its own types and never makes one, so only the members
 * its callers read are declared.
 */
package org.eclipse.lsp4j.jsonrpc.messages;

import java.util.Map;

public abstract class MapResultMessage extends Message {

	public abstract String getId();

	public abstract Map<String, Object> getBody();

	public abstract Object getResult();
}
