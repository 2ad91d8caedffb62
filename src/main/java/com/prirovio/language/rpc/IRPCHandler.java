/*
 * Invoked by the connection with the params of a received notification.
 */
package com.prirovio.language.rpc;

public interface IRPCHandler {

	Object handle(Object params);
}
