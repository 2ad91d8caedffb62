package com.prirovio.language;

import com.prirovio.thrift.Request;
import com.prirovio.thrift.Response;

/**
 * The channel between the server and the IDE: read serves the IDE's requests until the channel
 * ends; write sends the server's own request to the IDE and returns the reply.
 */
public interface ITransportProtocol {

	void read(RPCHandler handler);

	Response write(Request request) throws Exception;
}
