package com.torvibex.toolx.network.server;

import java.net.Socket;

/**
Base interface for rejection handlers, to handle PortServer rejections.
*/
public interface RejectionHandler
{
	/**
	Reject the request (e.g., close the socket).
	@param socket the socket of the rejected request
	@param requestCount the count of the number of requests rejected so far
	@see PortServer
	*/
	public void reject ( Socket socket, int requestCount );
}
