package com.torvibex.toolx.network.client;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

/**
 * An asynchronous connection.
 */
public final class AsyncConnection {
	/**
	 * Connection is creating
	 */
	public static final int STATE_CREATING = 1;
	/**
	 * Connection has failed
	 */
	public static final int STATE_FAILED = 2;
	/**
	 * Connection is a success
	 */
	public static final int STATE_SUCCESS = 3;
	/**
	 * The connection name.
	 */
	String name;
	/**
	 * The client.
	 */
	private AsyncClient client;
	/**
	 * The address to connect to.
	 */
	InetSocketAddress address;
	/**
	 * The connection listener.
	 */
	private AsyncListener listener;
	/**
	 * The connection state.
	 */
	int state;
	/**
	 * The associated socket channel.
	 */
	SocketChannel channel;
	/**
	 * List of chunks pending for sending.
	 */
	ArrayList<ByteBuffer> pending;

	/**
	 * Create a new connection.
	 */
	AsyncConnection(String name, AsyncClient client,
			InetSocketAddress address, AsyncListener listener) {
		this.name = name;
		this.client = client;
		this.address = address;
		this.listener = listener;
		// Both the sending thread and the selector thread use this list, and each access
		// synchronizes on the list itself.
		this.pending = new ArrayList<ByteBuffer>();
		// Only the client's selector thread moves the state on, to SUCCESS or FAILED, after
		// finishConnect.
		this.state = AsyncConnection.STATE_CREATING;
	}

	/**
	 * Returns the connection address.
	 */
	public final InetSocketAddress getAddress() {
		return this.address;
	}

	/**
	 * Returns the connection listener.
	 */
	public final AsyncListener getListener() {
		return this.listener;
	}

	/**
	 * Returns true if the connection is still waiting for connection or is
	 * connecting.
	 */
	public final boolean isWaiting() {
		if (this.state == AsyncConnection.STATE_CREATING)
			return true;
		return false;
	}

	/**
	 * Returns whether or not the connection is in the 'failed' state.
	 */
	public final boolean isFailed() {
		if (this.state == AsyncConnection.STATE_FAILED)
			return true;
		return false;
	}

	/**
	 * Returns true if the connection is connected.
	 */
	public final boolean isConnected() {
		if (this.state == AsyncConnection.STATE_SUCCESS)
			return true;
		return false;
	}

	/**
	 * Add a buffer to the list of buffers to send to the associated TCP socket.
	 */
	public final void send(ByteBuffer b) throws Exception {
		// A null buffer is ignored without error.
		if (b == null)
			return;
		// A connection opens no socket until its first send, so one that never sends never
		// connects.
		this.client.queueWrite(this, b);
	}

	/**
	 * Close the connection. This is terminal operation at it will release all
	 * the associated system resources.
	 */
	public final void close() throws Exception {
		// The listener is dropped before the channel is closed and its key cancelled; nothing here
		// reopens the channel.
		this.listener = null;
		this.client.disconnect(this);
	}
}
