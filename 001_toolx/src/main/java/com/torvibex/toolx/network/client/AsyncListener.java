package com.torvibex.toolx.network.client;

/**
 * Asynchronous data listener used to process incoming data received on a
 * socket.
 */
public interface AsyncListener {
	/**
	 * Process the data received on the socket and return whether or not the
	 * connection should be closed. If this method returns false then it also
	 * has the responsibility to call AsyncConnection.close() in order to
	 * properly close the TCP socket.
	 */
	boolean handleData(byte[] data);
}
