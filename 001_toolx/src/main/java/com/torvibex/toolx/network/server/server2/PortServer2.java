package com.torvibex.toolx.network.server.server2;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.counter.DoubleCounter;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.stream.BufferOutputStream;
import com.torvibex.tool.test.TestResult;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerLogging;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.RejectionHandler;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSessionContext;

/**
 * A non-blocking network server.
 * 
 */
public final class PortServer2 implements PortServer, Runnable
{
	/** Server context. */
	private PortServerContext context;

	/** The server name. */
	private String name;

	/** Server address. */
	private InetSocketAddress address;

	/** Communication channel secured with a certificate? */
	private boolean secure;

	/** The protocol handler. */
	private ProtocolHandler protocolHandler;

	/** Maximum number of pending requests. */
	private int maxPendingRequests;

	/** The read and write socket timeout (milliseconds). */
	private int socketTimeout;

	/** Log level. */
	private int logLevel;

	/** SSL security setup. */
	private SSLContext sslContext;

	/** The server socket. */
	private ServerSocket serverSocket;

	/** The server socket channel. */
	private ServerSocketChannel serverSocketChannel;

	/** Selector to wait for read, write and accept operations. */
	private Selector selector;

	/** Selection key for accept events. */
	private SelectionKey acceptKey;

	/** Thread that runs the processing. */
	private Thread thread;

	/** Set once processing has been started; the processing thread then closes the selector when it stops. */
	private boolean started;

	/** The read buffer. This is used only within the processing thread. */
	private ByteBuffer readBuffer;

	/** Worker thread pool. */
	private PortWorkerPool workerPool;

	/** List of connections that need write interest to be enabled by the processing thread. Only ever modified inside
	 * the 'synchronized' statement. */
	private ArrayList<PortConnection> pendingConnections;

	// Counters and statistics.

	/** Request counter. Requests are counted as they are accepted. */
	private Counter requestCounter;

	/** Request processed counter. A processed request is counted after the request was successfully processed. */
	private Counter processedCounter;

	/** Failed request counter. */
	private Counter failedCounter;

	/** Created connection counter. */
	private Counter createdConnectionCounter;

	/** Total processing time (seconds). */
	private DoubleCounter processedTimeCounter;

	/** Bytes received. */
	private LongCounter inSizeCounter;

	/** Bytes sent. */
	private LongCounter outSizeCounter;

	/** Rejected request counter. Requests are rejected if there are too many connection/requests in process. */
	private Counter rejectCounter;

	/** Slow request counter (processing longer than 10 seconds). */
	private Counter slowRequestCounter;

	/**
	 * Constructor.
	 * @param context the server context.
	 * @param name the server name.
	 * @param secure true for a connection that is encrypted using a certificate, false for clear text
	 * @param address the server socket IP address and port.
	 * @param protocolHandler the protocol handler.
	 * @param maxPendingRequests the maximum allowed number of connection/request that are waiting to be processed.
	 * @param workerThreads the maximum number of threads that will process the requests.
	 * @param socketTimeout the read and write socket timeout (milliseconds).
	 * @param properties engine configuration properties.
	 * @throws Exception on error.
	 */
	public PortServer2(PortServerContext context, String name, boolean secure, InetSocketAddress address,
		ProtocolHandler protocolHandler, int maxPendingRequests, int workerThreads,
		int socketTimeout, Properties properties) throws Exception
	{
		// Validate arguments.
		if (name == null) throw new IllegalArgumentException("PortServer2 : Name is null");
		if (address == null) throw new IllegalArgumentException("PortServer2 : Server address is null");
		if (protocolHandler == null) throw new IllegalArgumentException("PortServer2 : Protocol handler is null");
		// Zero is allowed. In this class the value is only stored, printed and returned by
		// getMaximumPendingTaskCount.
		if (maxPendingRequests < 0) throw new IllegalArgumentException(
			"PortServer2 : Invalid maximum number of pending requests");
		if (workerThreads <= 0) throw new IllegalArgumentException("PortServer2 : Invalid number of work threads " +
			workerThreads);
		// Zero is allowed. In this class the timeout is only stored and printed.
		if (socketTimeout < 0) throw new IllegalArgumentException("PortServer2 : Invalid socket timeout " +
			socketTimeout);

		// Assign values.
		this.context = context;
		this.name = name;
		this.address = address;
		this.secure = secure;
		this.protocolHandler = protocolHandler;
		this.maxPendingRequests = maxPendingRequests;
		this.socketTimeout = socketTimeout;
		// A non-numeric setting throws NumberFormatException and aborts construction.
		this.logLevel = Integer.parseInt(Settings.get("portserver.log.level", "0"));
		// A missing, zero or negative level becomes 3. Messages are gated as follows: 1 for
		// interest changes, 2 for byte-level traffic, 3 for connection life cycle and 4 for start
		// and stop.
		if (logLevel <= 0) logLevel = 3;

		// Print parameters.
		Message.print("PortServer2", "Creating non-blocking port server '" + name + "' on port " + address.getPort());
		Message.print("PortServer2", "The maximum number of pending requests is " + maxPendingRequests);
		Message.print("PortServer2", "The number of work threads is " + workerThreads);
		Message.print("PortServer2", "The socket timeout is " + socketTimeout + " (milliseconds)");
		Message.print("PortServer2", "Secure? " + this.secure);
		Message.print("PortServer2", "Log level? " + logLevel);

		if (this.secure)
		{
			// Get the keystore certificate file path.
			String certFile;
			// Properties are read only for a secure server, so a clear-text server can be created
			// with null properties.
			if ((certFile = properties.getProperty("KEYSTORE_FILENAME")) == null)
			{
				throw new RuntimeException("PortServer2 : Missing configuration property 'KEYSTORE_FILENAME' for " +
					"secure port server creation");
			}

			// Get the SSL config.
			sslContext = SSLSetup.createSSLContext(certFile);
			SSLSessionContext sessionContext;
			if ((sessionContext = sslContext.getServerSessionContext()) == null)
			{
				Message.print("PortServer2", "No SSL session cache");
			}
			else
			{
				Message.print("PortServer2", "The initial SSL session cache size is " +
					sessionContext.getSessionCacheSize());
				Message.print("PortServer2", "The initial SSL session cache timeout is " +
					sessionContext.getSessionTimeout() + " (seconds)");
				// Up to 1024 cached sessions, each valid for 3600 seconds.
				sessionContext.setSessionCacheSize(1024);
				sessionContext.setSessionTimeout(60 * 60); // One hour
				Message.print("PortServer2", "The new SSL session cache size is " +
					sessionContext.getSessionCacheSize());
				Message.print("PortServer2", "The new SSL session cache timeout is " +
					sessionContext.getSessionTimeout() + " (seconds)");
			}
		}

		// Setup the channel.
		serverSocketChannel = ServerSocketChannel.open();
		serverSocketChannel.configureBlocking(false);
		serverSocket = serverSocketChannel.socket();
		try
		{
			serverSocket.bind(address);
		}
		catch (Exception e)
		{
			serverSocketChannel.close();
			throw e;
		}

		// Setup the accept handler.
		selector = Selector.open();
		Message.print("PortServer2", "Created selector");
		acceptKey = serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT);
		Message.print("PortServer2", "Registered ACCEPT key with selector");

		// Read buffer to read into. A large buffer allows reading lots of data in one read call.
		readBuffer = ByteBuffer.allocate(1024 * 1024);

		// Create the worker pool.
		workerPool = new PortWorkerPool(this, workerThreads);

		// Create the pending connection list.
		pendingConnections = new ArrayList<PortConnection>();

		// Create statistics counters.
		requestCounter = new Counter(0, 1);
		processedCounter = new Counter(0, 1);
		failedCounter = new Counter(0, 1);
		createdConnectionCounter = new Counter(0, 1);
		processedTimeCounter = new DoubleCounter(0.0);
		inSizeCounter = new LongCounter(0L, 1L);
		outSizeCounter = new LongCounter(0L, 1L);
		rejectCounter = new Counter(0, 1);
		slowRequestCounter = new Counter(0, 1);

		// Add the server.
		PortServerLogging.getInstance().addServer(this);
	}

	/**
	 * Get the protocol handler.
	 * @return the protocol handler.
	 */
	public final ProtocolHandler getProtocolHandler()
	{
		return protocolHandler;
	}

	/**
	 * Get the server name.
	 * @return the server name.
	 */
	@Override
	public final String getName()
	{
		return name;
	}

	/**
	 * Get the server socket.
	 * @return the server socket.
	 */
	@Override
	public final ServerSocket getServerSocket()
	{
		return serverSocketChannel.socket();
	}

	/**
	 * Start processing.
	 */
	@Override
	public final void startProcessing()
	{
		// If already processing, do nothing.
		if (thread != null) return;
		// Calling this again while the thread reference is set does nothing.
		if (logLevel <= 4) Message.print("PortServer2", "Start processing for port server '" + name + "'");

		// Start the thread.
		started = true;
		thread = new Thread(this, "PortServer:" + name);
		thread.start();
	}

	/**
	 * Stop processing.
	 */
	@Override
	public final void stopProcessing()
	{
		// If not processing, do nothing.
		if (thread == null) return;

		// Initiate stop.
		workerPool.stop();
		if (logLevel <= 4) Message.print("PortServer2", "Stop processing for port server '" + name + "'");
		// The run loop sees the cleared reference once the selector is woken up.
		thread = null;
		selector.wakeup();

		// The processing thread ends by itself once it sees the cleared thread reference. We do not wait for that or
		// join the thread.
	}

	/**
	 * Close the port server. Don't use the server after calling this.
	 */
	@Override
	public final void close()
	{
		// Stop processing.
		stopProcessing();
		// A server that was never started has no processing thread to close the selector.
		if (!started)
		{
			try { selector.close(); } catch (IOException e) { Message.printError("PortServer2", e, "Error while closing selector"); }
		}

		// Shutdown the server socket.
		try
		{
			serverSocket.close();
		}
		catch (Exception e)
		{
			Message.printError("PortServer2", e, "Error while closing serversocket");
		}
	}

	/**
	 * Update the selection key interest operations for the connection channel, if needed. Warning: this can be called
	 * after the channel was closed.
	 * @param connection the connection.
	 * @param interest the selection interest for which to set the state.
	 * @param enable true to add interest, false to remove interest.
	 * @param logOutput base logging level for status change output.
	 */
	private static void setSelectionInterest(PortConnection connection, int interest, boolean enable, int logOutput)
	{
		try
		{
			// Check that the selection key is still valid.
			if (connection.selectionKey.isValid() == false) return;

			// Get the interest operations.
			int oldInterest = connection.selectionKey.interestOps();

			// Get a name for the kind of interest.
			String what;
			if (interest == SelectionKey.OP_READ)
				what = "read";
			else if (interest == SelectionKey.OP_WRITE)
				what = "write";
			else
				what = "" + interest;

			// If enabling, check if not already enabled.
			if (enable)
			{
				if ((oldInterest & interest) != 0) return;

				// Enable.
				connection.selectionKey.interestOps(oldInterest ^ interest);
				if (logOutput <= 1) Message.print("PortServer2", "Enabled " + what + " interest for " +
					"connection " + connection.id);
			}
			else
			{
				// If disabling, check if not already disabled.
				if ((oldInterest & interest) == 0) return;

				// Disable.
				connection.selectionKey.interestOps(oldInterest ^ interest);
				if (logOutput <= 1) Message.print("PortServer2", "Disabled " + what + " interest for " +
					"connection " + connection.id);
			}
		}
		catch (RuntimeException e)
		{
			// Can happen when the channel or selector has been closed.
			Message.printError("PortServer2", e, "Error while changing selection interest on connection " +
				connection.id);
		}
	}

	/**
	 * Called when a server socket is acceptable. Accepts the connection, wraps its channel and registers it with the
	 * selector for reading.
	 * @param now the current time in milliseconds.
	 * @return the connection or null if there was nothing to accept or the channel could not be wrapped.
	 * @throws Exception on error.
	 */
	private PortConnection acceptConnection(long now) throws Exception
	{
		// Get the waiting socket channel.
		SocketChannel channel;
		// In non-blocking mode accept returns null when no connection is waiting.
		if ((channel = serverSocketChannel.accept()) == null) return null;

		// All reads and writes on the channel are done in non-blocking mode through the selector.
		channel.configureBlocking(false);

		// Create the connection.
		PortConnection connection = new PortConnection(this, now);
		// Ids come from the request counter. A connection is counted and gets an id even when the
		// wrapping below fails.
		connection.id = requestCounter.next();
		connection.socket = channel.socket();
		connection.lastActiveTime = now;
		if (logLevel <= 3) Message.print("PortServer2", "Accepting connection " + connection.id + " (" +
			(System.currentTimeMillis() - now) + " ms offset)");

		// Create the channel wrapper.
		try
		{
			ByteChannel byteChannel;
			int id = connection.id;
			if (secure)
			{
				// Create SSL/TLS engine.
				SSLEngine sslEngine;

				// Get available sessions.
				ArrayList sessions = SSLSetup.getSessions(sslContext);

				// Is session resume disabled?
				boolean noResumeSession = Settings.get("ssl.disable.session.resume", "false").equalsIgnoreCase("true");

				// Use the client host and port when the remote address is known, so sessions can be resumed.
				if (noResumeSession == false && channel.getRemoteAddress() instanceof InetSocketAddress)
				{
					InetSocketAddress addr = (InetSocketAddress)channel.getRemoteAddress();

					// The peer host and port are passed to the engine as hints that let it look
					// for a cached session to resume with that client.
					sslEngine = sslContext.createSSLEngine(addr.getHostString(), addr.getPort());
					SSLSetup.createdEngineCount++;
					if (logLevel <= 3)
					{
						Message.print("PortServer2", "Created SSL engine for client '" + addr.getHostString() +
							"' port " + addr.getPort() + " (" + sessions.size() + " sessions)");
					}
				}
				else
				{
					// Engine without client information.
					sslEngine = sslContext.createSSLEngine();
					SSLSetup.createdEngineCount++;
					if (logLevel <= 3) Message.print("PortServer2", "Created SSL engine for unknown client " +
						"(" + sessions.size() + " sessions), no-resume is " + noResumeSession);
				}

				// This engine acts as the server side of the handshake.
				sslEngine.setUseClientMode(false);
				SSLSetup.configureEngine(sslEngine, connection.id, logLevel);
				byteChannel = new SSLSocketChannel(id, channel, sslEngine, sessions, noResumeSession, logLevel, now);
			}
			else
			{
				byteChannel = channel;
			}
			connection.channel = byteChannel;
		}
		catch (Exception e)
		{
			Message.printError("PortServer2", e, "Error while wrapping channel of connection " + connection.id);
			channel.close();
			return null;
		}

		// Register the connection with the selector for reading.
		connection.selectionKey = channel.register(selector, SelectionKey.OP_READ, connection);

		if (logLevel <= 3) Message.print("PortServer2", "Accepted connection " + connection.id + " (" +
			(System.currentTimeMillis() - now) + " ms offset)");

		return connection;
	}

	/**
	 * Close the resources associated with a connection, but keep it available.
	 * @param connection the connection.
	 * @throws Exception on error.
	 */
	private static void closeConnection(PortConnection connection) throws Exception
	{
		// Clear read buffers and write buffers, then close the channel and cancel the selection key.
		synchronized (connection.lock)
		{
			// Marking input closed and close-after-output makes readFromConnection and the write
			// path stop working on this connection. The object stays referenced by the key
			// attachment and any worker.
			connection.inputBuffers.clear();
			connection.inputClosed = true;

			// Make sure the write buffers are empty.
			connection.outputBuffers.clear();
			connection.closeAfterOutput = true;

			// Close channel and underlying socket.
			try
			{
				connection.channel.close();
			}
			catch (Exception e)
			{
				Message.printError("PortServer2", e, "Error while closing channel of connection " + connection.id);
			}

			// Cancel the selection key.
			try
			{
				// A cancelled key leaves the selector's key set on the next select.
				connection.selectionKey.cancel();
			}
			catch (Exception e)
			{
				Message.printError("PortServer2", e, "Error while cancelling selector of connection " +
					connection.id);
			}
		}
	}

	/**
	 * Check if a connection has buffered input.
	 * @param connection the connection to check.
	 * @return true if the connection has buffered input.
	 */
	private static boolean hasBufferedInput(PortConnection connection)
	{
		synchronized (connection.lock)
		{
			for (ByteBuffer buffer:connection.inputBuffers)
			{
				if (buffer.remaining() > 0) return true;
			}
			return false;
		}
	}

	/**
	 * Check if a connection has buffered output.
	 * @param connection the connection to check.
	 * @return true if the connection has buffered output.
	 */
	private static boolean hasBufferedOutput(PortConnection connection)
	{
		synchronized (connection.lock)
		{
			for (ByteBuffer buffer:connection.outputBuffers)
			{
				if (buffer.remaining() > 0) return true;
			}
			return false;
		}
	}

	/**
	 * Read new data from a connection. Returns true if the channel is eligible to have its timestamp updated.
	 * @param connection the connection to read from.
	 * @return true if new data was read.
	 * @throws Exception on error.
	 */
	private boolean readFromConnection(PortConnection connection) throws Exception
	{
		// No channel, nothing to read.
		if (connection.channel == null) return false;

		// Closed connections will show up all the time so filter them early.
		if (!connection.channel.isOpen()) return false;
		synchronized (connection.lock)
		{
			if (connection.inputClosed) return false;
		}

		// Read as much as we can in a single read.
		int bytesRead;
		try
		{
			readBuffer.clear();
			bytesRead = connection.channel.read(readBuffer);
		}
		catch (Exception e)
		{
			Message.printError("PortServer2", e, "Error while reading, closing connection " + connection.id);
			closeConnection(connection);
			// Returns true even though the connection was just closed, so its activity time is
			// still updated.
			return true;
		}

		// Check EOF.
		if (bytesRead < 0)
		{
			if (logLevel <= 2) Message.print("PortServer2", "Read " + bytesRead + " raw bytes for " +
				"connection " + connection.id);

			// No new data will come in.
			synchronized (connection.lock)
			{
				connection.inputClosed = true;
			}

			// Input finished. Disable the interest flag for reading.
			setSelectionInterest(connection, SelectionKey.OP_READ, false, logLevel);

			// Check if more input is buffered.
			if (hasBufferedInput(connection)) return false;

			// Check if the worker is still working on the connection.
			PortWorker worker;
			if ((worker = connection.worker) != null)
			{
				if (worker.hasPendingWork(connection)) return false;
			}

			// Check if more output is buffered.
			if (hasBufferedOutput(connection)) return false;

			// Nothing left to do, close the connection.
			if (logLevel <= 3) Message.print("PortServer2", "No more input, closing connection " +
				connection.id);
			closeConnection(connection);

			// Not eligible to be updated.
			return false;
		}

		// Get a trimmed buffer.
		inSizeCounter.add(bytesRead);
		// After the read, the position is the net byte count placed in the buffer, while bytesRead
		// is the raw count returned by the channel. For a plain channel the two are equal. For an
		// SSL channel, raw handshake bytes can give a position of 0 with bytesRead greater than 0.
		int oldPosition = readBuffer.position();
		readBuffer.flip();
		if (oldPosition == 0)
		{
			// Nothing was read.
			if (bytesRead > 0 == false) return false;

			// Raw bytes were read, but there is no net data yet.
			if (logLevel <= 2) Message.print("PortServer2", "Read " + bytesRead + " raw bytes (net " +
				oldPosition + ") for connection " + connection.id);

			// Update total bytes accepted for connection timeout checking.
			synchronized (connection.lock)
			{
				// Raw bytes count toward the total even when no net data arrived. Any handshake
				// traffic therefore moves the connection from the 30-second limit to the one-hour
				// limit.
				connection.bytesRead += bytesRead;
			}

			return true;
		}

		// Print some diagnostics.
		if (logLevel <= 2) Message.print("PortServer2", "Read " + bytesRead + " raw bytes (net " +
			oldPosition + ") for connection " + connection.id);

		// Create buffer of exactly the read size and copy the data.
		ByteBuffer buffer = ByteBuffer.allocate(oldPosition);
		// Copy out because readBuffer is shared and cleared on the next read. Only the processing
		// thread touches it.
		buffer.put(readBuffer);
		buffer.flip();
		synchronized (connection.lock)
		{
			connection.inputBuffers.add(buffer);
			connection.bytesRead += bytesRead;
		}

		// Assign the request to a worker thread or reject it.
		if (workerPool.submit(connection) == false)
		{
			// Send a generic rejection response then stop receiving.
			if (protocolHandler instanceof RejectionHandler)
			{
				RejectionHandler handler = (RejectionHandler)protocolHandler;
				try
				{
					handler.reject(connection.socket, connection.id);
				}
				catch (Exception e)
				{
					Message.printError("PortServer2", e, "Error while rejecting connection " + connection.id);
				}
			}
			// Don't count as processed, but as rejected.
			closeConnection(connection);
			if (logLevel <= 3) Message.print("PortServer2", "Closed connection " + connection.id +
				" (max load)");
			rejectCounter.next();
		}

		// Eligible to be updated.
		return true;
	}

	/**
	 * Return the next output buffer that still contains data. Empty buffers at the head of the queue are removed.
	 * @param connection the connection.
	 * @return the next buffer that needs to be written out to the stream or null.
	 */
	private static ByteBuffer nextOutputBuffer(PortConnection connection)
	{
		synchronized (connection.lock)
		{
			ByteBuffer buffer;

			// Return the next buffer if there still is one and it contains data.
			for (;;)
			{
				// Exit if no more buffers.
				if (connection.outputBuffers.size() > 0 == false) return null;

				// Return if the buffer is not empty. Otherwise try the next buffer.
				buffer = connection.outputBuffers.get(0);
				if (buffer.remaining() > 0) return buffer;

				// Remove the empty buffer.
				connection.outputBuffers.remove(0);
			}
		}
	}

	/**
	 * Write new data into a connection. Writes as much data as possible. Returns true if the channel is eligible to
	 * have its timestamp updated.
	 * @param connection the connection to write to.
	 * @param now the current time in milliseconds.
	 * @return true if new data was written or the connection was closed.
	 * @throws Exception on error.
	 */
	private boolean writeToConnection(PortConnection connection, long now) throws Exception
	{
		// Write as long as there is data and the channel accepts all of it.
		boolean changed = false;
		boolean complete = true;
		// Writing stops at the first partially written buffer, which keeps the output in order.
		// Fully written buffers are dropped by nextOutputBuffer on the next call.
		for (ByteBuffer buffer; (buffer = nextOutputBuffer(connection)) != null;)
		{
			// Write out as many bytes as possible.
			int oldPosition = buffer.remaining();
			int bytesWritten;
			try
			{
				bytesWritten = connection.channel.write(buffer);
			}
			catch (IOException e)
			{
				Message.printError("PortServer2", e, "Error while writing, closing connection " + connection.id);
				closeConnection(connection);
				return true;
			}
			if (bytesWritten > 0) changed = true;

			// Count the total of processed bytes.
			if (bytesWritten > 0)
			{
				outSizeCounter.add(bytesWritten);
			}

			// Count the bytes written for the connection.
			if (bytesWritten > 0)
			{
				synchronized (connection.lock)
				{
					connection.bytesWritten += bytesWritten;
				}
			}

			// Show the current status.
			int newPosition = buffer.remaining();
			if (logLevel <= 2) Message.print("PortServer2", "Written " + bytesWritten +
				" raw bytes (net " + (oldPosition - newPosition) + " of " + oldPosition + ") for connection " +
				connection.id);

			// Check if the full buffer could not be written.
			if (newPosition > 0)
			{
				complete = false;
				break;
			}
		}

		// Check if the channel is an SSL channel and needs to be flushed.
		if (connection.channel instanceof SSLSocketChannel)
		{
			SSLSocketChannel sslChannel = (SSLSocketChannel)connection.channel;

			if (sslChannel.needsFlush())
			{
				int bytesWritten;
				try
				{
					bytesWritten = sslChannel.flush();
				}
				catch (IOException e)
				{
					Message.printError("PortServer2", e, "Error while flushing, closing connection " + connection.id);
					closeConnection(connection);
					return true;
				}

				if (bytesWritten > 0) changed = true;

				// Count the total of processed bytes.
				if (bytesWritten > 0)
				{
					outSizeCounter.add(bytesWritten);
				}
			}

			// Check if anything left.
			if (sslChannel.needsFlush())
			{
				if (logLevel <= 2) Message.print("PortServer2", "SSL channel of connection " +
					connection.id + " needs flush");
				complete = false;
			}
		}

		// If nothing is left to write we don't need to be notified on writes.
		if (complete)
		{
			if (logLevel <= 2) Message.print("PortServer2", "Written all output for connection " +
				connection.id);

			// Unregister the interest in writing. For an SSL channel only when it reports ready and has nothing left
			// to flush.
			if ((connection.channel instanceof SSLSocketChannel))
			{
				SSLSocketChannel sslChannel = (SSLSocketChannel)connection.channel;
				// An SSL channel keeps write interest until its handshake is complete and nothing
				// is left to flush, so write readiness keeps driving writeToConnection during the
				// handshake.
				if (sslChannel.isHandshakeComplete() && !sslChannel.needsFlush())
				{
					setSelectionInterest(connection, SelectionKey.OP_WRITE, false, logLevel);
				}
			}
			else
			{
				setSelectionInterest(connection, SelectionKey.OP_WRITE, false, logLevel);
			}

			// Close if the output is finished (determined on the worker side).
			boolean closeAfterOutput;
			synchronized (connection.lock)
			{
				// Read under the lock because worker threads set this flag in queueOutput.
				closeAfterOutput = connection.closeAfterOutput;
			}
			if (closeAfterOutput)
			{
				closeConnection(connection);
				if (logLevel <= 3) Message.print("PortServer2", "Closed connection " +
					connection.id + " (+" + (now - connection.startTime) + " ms)");
				changed = true;
			}
		}

		// Eligible to be updated.
		return changed;
	}

	/**
	 * Close connections that have been inactive too long: connections without any bytes read after 30 seconds,
	 * other connections after one hour. This runs within the processing thread.
	 * @param now the current time in milliseconds.
	 */
	private void closeInactiveConnections(long now)
	{
		// Config.
		long CLOSE_AGE = 1 * (60 * 60 * 1000); // One hour
		long NEW_CLOSE_AGE = 30000; // Thirty seconds

		// Cutoff times for closing connections.
		long closeBefore = now - CLOSE_AGE;
		long closeNewBefore = now - NEW_CLOSE_AGE;

		// Collect the connections to close.
		ArrayList<SelectionKey> closeKeys = new ArrayList<SelectionKey>();
		int activeCount = 0;

		// We need to copy the list since close may also modify it.
		SelectionKey[] allKeys = selector.keys().toArray(new SelectionKey[0]);
		for (SelectionKey key:allKeys)
		{
			PortConnection connection;
			// Keys without an attached connection, such as the accept key, are not counted as
			// active or inactive.
			if ((connection = (PortConnection)key.attachment()) == null) continue;

			// Current data amount and time.
			long bytes;
			long time;
			synchronized (connection.lock)
			{
				bytes = connection.bytesRead;
				time = connection.lastActiveTime;
			}

			// Check if we need to close the connection.
			if (bytes == 0L)
			{
				// If nothing was read, enforce the short timeout.
				if (time < closeNewBefore)
				{
					closeKeys.add(key);
				}
				else
				{
					activeCount++;
				}
			}
			else
			{
				// If data was read, enforce the full timeout.
				if (time < closeBefore)
				{
					closeKeys.add(key);
				}
				else
				{
					activeCount++;
				}
			}
		}
		if (closeKeys.size() == 0) return;

		// Close the connections in a separate loop so we do not modify the selector keys we worked on
		// above.
		if (logLevel <= 3) Message.print("PortServer2", "Found " + closeKeys.size() + " inactive " +
			"connections, " + activeCount + " active, " + (allKeys.length - closeKeys.size() - activeCount) +
			" other on server '" + name + "'");
		for (SelectionKey key:closeKeys)
		{
			PortConnection connection;
			connection = (PortConnection)key.attachment();
			try
			{
				closeConnection(connection);
			}
			catch (Exception e)
			{
				Message.printError("PortServer2", null, "Error while closing connection " + connection.id +
					": " + e.getMessage());
			}
		}
	}

	/**
	 * Process the connections until processing is stopped.
	 */
	@Override
	public final void run()
	{
		// Make the thread identifiable.
		Message.setThreadLabel("<" + this.name + ">");
		// This reports the port actually bound, which differs from address.getPort() when that is
		// 0.
		int port = serverSocketChannel.socket().getLocalPort();
		if (logLevel <= 4) Message.print("PortServer2", "Started connection processing on port server '" +
			name + "' port " + port);

		// Selection timeout.
		int selectTimeout = 30 * 1000;

		// Maximum time between connection timeout checks (milliseconds).
		long maxIdle = 30 * 1000;

		// Last time something was processed.
		long lastActive;
		lastActive = System.currentTimeMillis();

		// Number of acceptable keys processed.
		long acceptCount = 0;

		// Current time of the selection loop.
		long currentTime = lastActive;

		// Last time the connection timeout check was run.
		long lastIdleCheckTime = currentTime;

		// Last time the counters were printed.
		long lastStateTime = currentTime;

		// Process all channels in the selector as long as this thread is supposed to be running.
		while (thread != null)
		{
			try
			{
				// Wait for selected keys or the timeout.
				selector.select(selectTimeout);
				Set<SelectionKey> selectedKeys = selector.selectedKeys();

				// Update the timestamp. It is also used inside the loop.
				currentTime = System.currentTimeMillis();

				// Run the connection timeout check periodically.
				if ((currentTime - lastIdleCheckTime) > maxIdle)
				{
					lastIdleCheckTime = currentTime;

					// Print some summary information for debugging.
					if (acceptCount != 0)
					{
						try
						{
							String activeKeys;
							SelectionKey[] keys = selector.keys().toArray(new SelectionKey[0]);
							if (keys.length == 0)
							{
								activeKeys = "0";
							}
							else if (keys.length > 10)
							{
								activeKeys = "" + keys.length;
							}
							else
							{
								StringBuilder b = new StringBuilder();
								b.append(keys.length).append(" (");
								for (int index = 0; index < keys.length; index++)
								{
									SelectionKey key = keys[index];
									if (index > 0) b.append(",");
									if (key == acceptKey)
									{
										b.append("accept");
									}
									else
									{
										PortConnection connection = (PortConnection)key.attachment();
										if (connection != null)
											b.append(connection.id);
										else
											b.append("?");
									}
								}
								b.append(")");
								activeKeys = b.toString();
							}
							Message.print("PortServer2", "Server '" + name + "' on port " + port + " " +
								"active selection keys: " + activeKeys);

							Message.print("PortServer2", "Last active time: " + (currentTime - lastActive) +
								" ms ago (idle? 0)");

							Message.print("PortServer2", "Workers: " + getBusyWorkerCount() + " busy of " +
								workerPool.getWorkerCount() + " (" + workerPool.getMaximumWorkerCount() + " max)");

							int engineCount = SSLSetup.createdEngineCount;
							int closedCount = SSLSetup.closedEngineCount;
							Message.print("PortServer2", "SSL engines: created " + engineCount + ", closed " +
								closedCount + ", open " + (engineCount - closedCount) + ", sessions: " +
								SSLSetup.getSessions(sslContext).size());
						}
						catch (Exception e)
						{
							// Ignore errors in the diagnostic output.
						}
					}
					closeInactiveConnections(currentTime);
				}

				if ((currentTime - lastStateTime) > 5 * 60 * 1000)
				{
					lastStateTime = currentTime;

					// Print some summary statistics for the server.
					try
					{
						Message.print("PortServer2", "Server '" + name + "' on port " + port + " statistics:");
						Message.print("PortServer2", "Connections accepted: " + requestCounter.get());
						Message.print("PortServer2", "Requests processed: " + processedCounter.get() +
							",slow: " + slowRequestCounter.get() + ", failed: " + failedCounter.get() +
							", rejected: " + rejectCounter.get());
						// Total seconds times 1000 divided by the processed count gives
						// milliseconds per request. For example, 2.5 s over 5 requests is 500 ms.
						double avgRequestTime = processedTimeCounter.get() * 1000.0 / processedCounter.get();
						Message.print("PortServer2", "Processing time: " + Numbers.doubleToString(
							processedTimeCounter.get(), 2) + " (sec), request average: " +
							Numbers.doubleToString(avgRequestTime, 2) + " (ms)");
						// Shifting right by 20 divides by 1,048,576 and truncates. For example,
						// 5,000,000 bytes prints as 4 MB.
						Message.print("PortServer2", "Traffic: in " + (inSizeCounter.get() >> 20) +
							" MB, out " + (outSizeCounter.get() >> 20) + " MB");
						Runtime runtime;
						long memoryTotal = (runtime = Runtime.getRuntime()).totalMemory() >> 20;
						long memoryFree = runtime.freeMemory() >> 20;
						Message.print("PortServer2", "Memory: " + memoryTotal + " MB total, " +
							(memoryTotal - memoryFree) + " MB used, " + memoryFree + " MB free, " +
							(runtime.maxMemory() >> 20) + " MB max");
					}
					catch (Exception e)
					{
						// Ignore errors in the statistics output.
					}
				}

				// Now process the selected keys.
				Iterator<SelectionKey> iterator = selectedKeys.iterator();
				while (iterator.hasNext())
				{
					SelectionKey key = iterator.next();
					// Skips keys cancelled by closeConnection, including ones cancelled earlier in
					// this pass or by the timeout check above. Testing readiness on a cancelled
					// key throws CancelledKeyException.
					if (key.isValid())
					{
						// The else-if chain handles one readiness per key per pass. A key that is
						// both readable and writable is only read now, and its write is handled
						// after a later select.
						if (key.isAcceptable())
						{
							++acceptCount;

							// Accept a connection if there is one waiting.
							PortConnection connection;
							// A null connection means nothing was waiting or wrapping failed.
							// Neither case counts as activity.
							if ((connection = acceptConnection(currentTime)) != null)
							{
								// A new connection always counts as activity.
								lastActive = currentTime;
								synchronized (connection.lock)
								{
									connection.lastActiveTime = currentTime;
								}
							}
						}

						// Reading.
						else if (key.isReadable())
						{
							// Read some data.
							PortConnection connection;
							boolean updated; // Currently updated for any kind of activity.
							if ((updated = ((connection = (PortConnection)key.attachment()) != null &&
								readFromConnection(connection))))
							{
								// Update both the server and the connection activity time stamps.
								lastActive = currentTime;
								synchronized (connection.lock)
								{
									connection.lastActiveTime = currentTime;
								}
							}
						}

						// Writing.
						else if (key.isWritable())
						{
							// Write some data.
							PortConnection connection;
							boolean updated; // Currently updated for any kind of activity.
							if ((updated = ((connection = (PortConnection)key.attachment()) != null &&
								writeToConnection(connection, currentTime))))
							{
								lastActive = currentTime;
								synchronized (connection.lock)
								{
									connection.lastActiveTime = currentTime;
								}
							}
						}
					}

					// Remove the processed selected key from the set.
					iterator.remove();
				}

				// Enable write interest for connections queued by worker threads. The interest is changed from this
				// thread only.
				synchronized (pendingConnections)
				{
					for (PortConnection connection:pendingConnections)
					{
						setSelectionInterest(connection, SelectionKey.OP_WRITE, true, logLevel);
					}
					pendingConnections.clear();
				}
			}
			catch (Exception e)
			{
				Message.printError("PortServer2", e, "Exception while processing requests on port server '" +
					name + "'");
			}
			catch (Error e)
			{
				Message.printError("PortServer2", e, "Error while processing requests on port server '" +
					name + "'");
			}
		}

		if (logLevel <= 4) Message.print("PortServer2", "Stopped connection processing on port server '" +
			name + "' port " + port);
		// Close the remaining client connections before closing the selector.
		try
		{
			for (SelectionKey key:selector.keys().toArray(new SelectionKey[0]))
			{
				PortConnection connection;
				if ((connection = (PortConnection)key.attachment()) == null) continue;
				closeConnection(connection);
			}
		}
		catch (Exception e)
		{
			Message.printError("PortServer2", e, "Error while closing connections");
		}
		// Closing the selector releases the channels closed while registered (the server socket).
		try { selector.close(); } catch (IOException e) { Message.printError("PortServer2", e, "Error while closing selector"); }
	}

	/**
	 * Queue a connection for writing interest.
	 * @param connection the connection.
	 */
	final void queueConnection(PortConnection connection)
	{
		// The interest is changed from the processing thread.
		synchronized (pendingConnections)
		{
			pendingConnections.add(connection);
		}

		// Break out of any current select so the queued connection is handled.
		selector.wakeup();
	}

	/**
	 * Queue a buffer for writing from a worker thread and request write interest for the connection.
	 * @param connection the connection.
	 * @param buffer the output buffer.
	 * @param lastBuffer true to close the connection once the output is written.
	 */
	final void queueOutput(PortConnection connection, BufferOutputStream buffer, boolean lastBuffer)
	{
		if (logLevel <= 2) Message.print("PortServer2", "Adding output " + buffer.getSize() + " bytes" +
			" (close:" + lastBuffer + ") for connection " + connection.id);

		ByteBuffer outBuffer = null;
		// With empty output no buffer is added, but write interest is still requested. This lets
		// writeToConnection close the connection when closeAfterOutput is set.
		if (buffer.getSize() > 0)
		{
			// Wrap a copy of the output data.
			outBuffer = ByteBuffer.wrap(buffer.cloneBuffer(), 0, buffer.getSize());
		}

		// Update the connection state.
		synchronized (connection.lock)
		{
			// Remove empty input buffers at the head of the queue.
			while (connection.inputBuffers.size() > 0)
			{
				ByteBuffer inBuffer = connection.inputBuffers.get(0);
				if (inBuffer.remaining() > 0 == false)
					connection.inputBuffers.remove(0);
				else
					break;
			}
			// Add the output.
			if (outBuffer != null)
			{
				connection.outputBuffers.add(outBuffer);
			}

			// Close once the output was written.
			if (lastBuffer)
			{
				connection.closeAfterOutput = true;
			}
		}

		// Register for write interest.
		queueConnection(connection);
	}

	/**
	 * Finish a completed request. Updates the counters and either closes the connection or queues the output.
	 * @param connection the connection we are processing for.
	 * @param info the resulting transaction information.
	 */
	final void finishTransaction(PortConnection connection, TransactionInfo info)
	{
		try
		{
			// Update processing counter.
			if (info.getFailed())
			{
				failedCounter.next();
			}
			else
			{
				processedCounter.next();
			}

			// Update counter for total processing time spent.
			long duration = info.getEndTime() - info.getStartTime();
			// The start and end times are treated as nanoseconds. For example, 2,500,000,000 ns
			// gives 2.5 s, and only durations over 10 s count as slow.
			double seconds = (double)duration / 1E9;
			processedTimeCounter.add(seconds);

			// Update counter for slow processing times.
			if (seconds > 10.0)
			{
				slowRequestCounter.next();
			}

			// Close the connection if processing failed. Output generated by the handler is ignored.
			if (info.getFailed())
			{
				closeConnection(connection);
				return;
			}

			// Close the connection after the output if keep open was not requested.
			boolean keepOpen = info.getKeepOpen();

			// Don't close if more input is needed.
			if (info.getNeedMoreInput()) keepOpen = true;

			// Now queue the result data for writing.
			queueOutput(connection, info.getOutputBuffer(), keepOpen == false);
		}
		catch (Exception e)
		{
			Message.printError("PortServer2", e, "Error while finishing work for connection " + connection.id);
		}
	}

	/**
	 * Get the accepted connection counter. It increments with every accepted socket connection.
	 * @return the connection counter.
	 */
	@Override
	public final Counter getRequestCounter()
	{
		return requestCounter;
	}

	/**
	 * Get the counter for rejected connection requests. This is incremented each time a connection is closed
	 * due to server overloading.
	 * @return the counter.
	 */
	@Override
	public final Counter getRejectCounter()
	{
		return rejectCounter;
	}

	/**
	 * Get the processed request counter. It increments with every request that finished without failure.
	 * @return the counter.
	 */
	@Override
	public final Counter getProcessedCounter()
	{
		return processedCounter;
	}

	/**
	 * Get the slow request counter. It increments with every finished request that took longer than 10 seconds to
	 * process.
	 * @return the counter.
	 */
	@Override
	public final Counter getSlowRequestCounter()
	{
		return slowRequestCounter;
	}

	/**
	 * Get the counter for requests whose processing failed.
	 * @return the counter.
	 */
	@Override
	public final Counter getFailedToProcessCounter()
	{
		return failedCounter;
	}

	/**
	 * Return the number of connections that are currently being processed.
	 * @return the number of connections in process.
	 */
	@Override
	public final int getActiveConnectionCount()
	{
		int inProcess = 0;

		SelectionKey[] allKeys = selector.keys().toArray(new SelectionKey[0]);
		for (SelectionKey key:allKeys)
		{
			PortConnection connection;
			if ((connection = (PortConnection)key.attachment()) == null) continue;
			// Only connections with an active task count. Idle open connections do not.
			if (connection.activeTask != null) inProcess++;
		}

		return inProcess;
	}

	/**
	 * Get the created connection counter.
	 * @return the connection counter.
	 */
	@Override
	public final Counter getCreatedConnectionCounter()
	{
		return createdConnectionCounter;
	}

	/**
	 * Get the total processing time counter (seconds).
	 * @return the total processing time counter.
	 * @see PortServer2#getProcessedCounter()
	 */
	@Override
	public final DoubleCounter getProcessedTimeCounter()
	{
		return processedTimeCounter;
	}

	/**
	 * Get the counter for received data (from the client).
	 * @return the counter.
	 */
	@Override
	public final LongCounter getInSizeCounter()
	{
		return inSizeCounter;
	}

	/**
	 * Get the counter for sent data (to the client).
	 * @return the counter.
	 */
	@Override
	public final LongCounter getOutSizeCounter()
	{
		return outSizeCounter;
	}

	/**
	 * Get the maximum worker count for this port server.
	 * @return the maximum worker count.
	 * @see PortServer2#getBusyWorkerCount()
	 */
	@Override
	public final int getMaximumWorkerCount()
	{
		return this.workerPool.getMaximumWorkerCount();
	}

	/**
	 * Get the number of currently busy worker threads.
	 * @return the number of busy worker threads.
	 * @see PortServer2#getMaximumWorkerCount()
	 */
	@Override
	public final int getBusyWorkerCount()
	{
		return this.workerPool.getBusyWorkerCount();
	}

	/**
	 * Get the maximum number of tasks that may be in the server processing list concurrently.
	 * @return the maximum number of tasks that may be in the server processing list concurrently.
	 */
	@Override
	public final int getMaximumPendingTaskCount()
	{
		return maxPendingRequests;
	}

	/**
	 * Get the current number of tasks that are in the server processing list.
	 * @return the current number of tasks that are in the server processing list.
	 */
	@Override
	public final int getPendingTaskCount()
	{
		return workerPool.getPendingTaskCount();
	}

	/**
	 * Run tests for this server.
	 * @param name test name or tests group prefix.
	 * @param parameters the test parameters.
	 * @param results the returned results.
	 * @throws Exception on error.
	 */
	@Override
	public final void runTests(String name, String parameters, List<TestResult> results) throws Exception
	{
		PortServerLogging.runTests(this, name, parameters, results);
	}
}
