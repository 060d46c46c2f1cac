package com.torvibex.toolx.network.client;

import com.torvibex.tool.message.Message;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * TCP Asynchronous Client.
 */
public final class AsyncClient implements Runnable {
	/**
	 * The selector object.
	 */
	private Selector selector;
	/**
	 * The temporary buffer used to receive data.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(65536);
	/**
	 * The thread object. Setting this object to null will cause the thread to
	 * terminate.
	 */
	private volatile Thread thread;
	/**
	 * The list of connections.
	 */
	private ArrayList<AsyncConnection> connections;
	/**
	 * The list of pending connections. Modifications to this list must be
	 * synchronized on it.
	 */
	private ArrayList<AsyncConnection> pendingConnections;
	/**
	 * Log flag. If this flag is set the client will log all activity.
	 */
	private boolean logging;

	/**
	 * Create a new asynchronous client.
	 */
	public AsyncClient() throws Exception {
		selector = SelectorProvider.provider().openSelector();
		connections = new ArrayList<AsyncConnection>();
		pendingConnections = new ArrayList<AsyncConnection>();
		this.logging = false;
		thread = new Thread(this, "AsyncClient");
		// The thread is started last so that the selector and both lists exist before run reads
		// them.
		thread.start();
	}

	/**
	 * Close the client and release all the currently active connections.
	 */
	public final void close() {
		synchronized (this.connections) {
			for (AsyncConnection cx : this.connections) {
				if (cx.channel != null) {
					try {
						cx.channel.close();
					} catch (IOException e) {
						Message.printError("AsyncClient", e, "Error while closing "
								+ "connection '" + cx.name + "'");
					}
				}
			}
			this.connections.clear();
		}
		// run loops while thread is non-null; wakeup makes a select that is blocked return so the
		// loop can see the change and exit.
		thread = null;
		selector.wakeup();
	}

	/**
	 * Returns whether or not the client is logging actions.
	 */
	public final boolean isLog() {
		return logging;
	}

	/**
	 * Set whether or not the client should log the actions.
	 */
	public final void setLog(boolean b) {
		logging = b;
	}

	/**
	 * Create a new AsyncConnection with this client.
	 * 
	 * @param name
	 *            The connection name
	 * @param address
	 *            The remote address to connect to
	 * @param listener
	 *            The connection listener.
	 */
	public final AsyncConnection createConnection(String name,
			InetSocketAddress address, AsyncListener listener) {
		if (name == null)
			throw new IllegalArgumentException("AsyncClient : No name");
		if (address == null)
			throw new IllegalArgumentException("AsyncClient : No address");
		if (listener == null)
			throw new IllegalArgumentException("AsyncClient : No listener");
		AsyncConnection connection = new AsyncConnection(name, this, address,
				listener);
		// The list is guarded because close and disconnect may change it from other threads.
		synchronized (this.connections) {
			this.connections.add(connection);
		}
		return connection;
	}

	/**
	 * Called in response to a write activity on the selection key which
	 * indicates that some data should be sent to the socket.
	 */
	private void writePending(SelectionKey key) throws Exception {
		SocketChannel cl = (SocketChannel) key.channel();
		AsyncConnection connection = (AsyncConnection) key.attachment();
		synchronized (connection.pending) {
			while (connection.pending.size() > 0) {
				// A non-blocking write may send only part of a buffer. The buffer then stays at
				// the head of the queue and the next write event resumes it, which keeps the byte
				// order.
				ByteBuffer to_write = connection.pending.get(0);
				int written = cl.write(to_write);
				if (logging)
					Message.print("AsyncClient", "Written " + written
							+ " bytes on connection '" + connection.name + "'");
				if (to_write.remaining() > 0)
					break;
				connection.pending.remove(0);
			}
			// Once the queue is empty, only read interest is kept, so the selector does not keep
			// reporting a writable socket.
			if (connection.pending.size() == 0)
				key.interestOps(SelectionKey.OP_READ);
		}
	}

	/**
	 * Read the data on the channel. This method is called anytime the socket is
	 * ready to read data, and calls the associated listener to process the
	 * data.
	 */
	private void readData(SelectionKey key) throws Exception {
		SocketChannel cl = (SocketChannel) key.channel();
		AsyncConnection connection = (AsyncConnection) key.attachment();

		// One receive buffer is shared by all connections; only the selector thread uses it.
		final ByteBuffer bb = this.readBuffer;
		bb.clear();
		int len;
		try {
			len = cl.read(bb);
			if (logging)
				Message.print("AsyncClient", "Read " + len + " bytes on "
						+ "connection '" + connection.name + "'");
		} catch (IOException e) {
			// The read failed: cancel the selection key and close the
			// channel.
			Message.printError("AsyncClient", e, "Error while reading on "
					+ "connection '" + connection.name + "'");
			key.cancel();
			cl.close();
			return;
		}
		// A result of -1 means end of stream: the peer closed the socket.
		if (len == -1) {
			// The remote entity has shut the socket down
			// cleanly. Do the same from our end and cancel
			// the channel.
			if (logging)
				Message.print("AsyncClient", "Closing connection '"
						+ connection.name + "'");
			key.channel().close();
			key.cancel();
			return;
		}
		// Only len bytes are copied, so the listener gets an array of exact length and the shared
		// buffer can be reused. len can be 0, which delivers an empty array.
		final byte[] arr = bb.array();
		final byte newArr[] = new byte[len];
		System.arraycopy(arr, 0, newArr, 0, len);
		boolean close = connection.getListener().handleData(newArr);
		if (close)
			disconnect(connection);
	}

	@Override
	public final void run() {
		Message.print("AsyncClient", "Starting the async client processing "
				+ "loop");
		while (thread != null) {
			try {
				// Registration happens here on the selector thread because register blocks while
				// another thread is inside select(); queueWrite only queues the connection and
				// wakes the selector.
				synchronized(pendingConnections) {
					for(AsyncConnection cx: pendingConnections) {
						SelectionKey key = cx.channel.register(selector,
								SelectionKey.OP_CONNECT);
						key.attach(cx);
					}
					pendingConnections.clear();
				}
				selector.select();
				Iterator<SelectionKey> keysi = selector.selectedKeys()
						.iterator();
				while (keysi.hasNext()) {
					SelectionKey key = keysi.next();
					// The key is removed from the selected set; otherwise it would stay there and
					// be handled again on the next pass.
					keysi.remove();
					if (!key.isValid())
						continue;
					/**
					 * Can we connect ?
					 */
					if (key.isConnectable()) {
						SocketChannel cl = (SocketChannel) key.channel();
						final AsyncConnection connection = (AsyncConnection) key
								.attachment();
						try {
							// This completes the non-blocking connect started in queueWrite; a
							// failure cancels the key and marks the connection failed.
							cl.finishConnect();
							connection.state = AsyncConnection.STATE_SUCCESS;
						} catch (IOException e) {
							Message.printError("AsyncClient", e,
									"Error while connecting '" + connection.name
											+ "'");
							key.cancel();
							cl.close();
							connection.state = AsyncConnection.STATE_FAILED;
							continue;
						}
						// After connecting, the key switches to write interest so that data queued
						// before the connection existed gets sent.
						key.interestOps(SelectionKey.OP_WRITE);
						if (logging)
							Message.print("AsyncClient", "Connected '"
									+ connection.name + "' to '"
									+ connection.address + "'");
						continue;
					}
					/**
					 * Can we write ?
					 */
					if (key.isWritable()) {
						writePending(key);
						continue;
					}
					/**
					 * Can we read ?
					 */
					if (key.isReadable()) {
						readData(key);
						continue;
					}
				}
			} catch (Exception e) {
				// Any error is logged and the loop continues; only a null thread stops it.
				Message.printError("AsyncClient", e, "Error during the async "
						+ "client processing");
			}
		}
		try {
			selector.close();
		} catch (IOException e) {
			Message.printError("AsyncClient", e, "Error while closing the selector");
		}
		Message.print("AsyncClient", "Stopped the async client processing "
				+ "loop");
	}

	/**
	 * Queue a write on the connection. The buffer is added to the pending
	 * buffers of the connection; if no channel exists yet, one is opened and
	 * registered, otherwise the socket is marked ready for writing.
	 */
	final void queueWrite(AsyncConnection connection, ByteBuffer moreData)
			throws Exception {
		// Put the data in the pending buffer.
		synchronized (connection.pending) {
			// The data is queued before the channel is opened or its interest changed, so it is
			// already present when the selector thread gets the write event.
			connection.pending.add(moreData);
		}
		// The first send opens the socket; connect is non-blocking and the channel is registered
		// later by run.
		if (connection.channel == null) {
			/**
			 * Create the channel
			 */
			connection.channel = SocketChannel.open();
			connection.channel.configureBlocking(false);
			if (logging)
				Message.print("AsyncClient", "Connecting '" + connection.name
						+ "' to '" + connection.address + "'");
			connection.channel.connect(connection.address);
			synchronized (this.pendingConnections) {
				this.pendingConnections.add(connection);
			}
		} else {
			/**
			 * Set the socket to be ready for writing
			 */
			SelectionKey key = connection.channel.keyFor(this.selector);
			// This replaces read interest with write; writePending restores read interest once the
			// queue drains. A channel not yet registered or still connecting gets write interest
			// from run once connected.
			if (key != null && (key.interestOps() & SelectionKey.OP_CONNECT) == 0)
				key.interestOps(SelectionKey.OP_WRITE);
		}
		// Without this wakeup a blocked select would not see the new pending connection or the
		// changed interest.
		selector.wakeup();
	}

	/**
	 * Disconnect an AsyncConnection
	 */
	final void disconnect(AsyncConnection connection) throws Exception {
		synchronized (this.connections) {
			this.connections.remove(connection);
		}
		connection.channel.close();
		SelectionKey key = connection.channel.keyFor(this.selector);
		key.cancel();
	}
}
