package com.torvibex.toolx.network.server.server1;

import com.torvibex.tool.Versions;
import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.counter.DoubleCounter;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.memory.MemoryMonitor;
import com.torvibex.tool.memory.MemoryUse;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.test.TestResult;
import com.torvibex.tool.test.Testable;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerContext;
import com.torvibex.toolx.network.server.PortServerFactory;
import com.torvibex.toolx.network.server.PortServerLogging;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.RejectionHandler;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The {@link PortServer} that receives incoming connections
 * from a listen socket and manages a work thread pool.
 */
public final class PortServer1 implements Testable, PortServer, WorkThreadPool.Context, Runnable
{
	/**
	 * PortServerContext instantiating that class.
	 */
	private PortServerContext				context;


	/**
	 * Name of this port server.
	 */
	private String							name;


	/**
	 * The ServerSocket bound to the TCP/IP port where 
	 * this PortServer is listening for incoming connections.
	 */
	private ServerSocket					serverSocket;


	/**
	 * The ProtocolHandler instance that will be used to dispatch
	 * incoming connections.
	 */
	private ProtocolHandler					protocolHandler;

	/**
	 * The timeout value for the incoming sockets
	 * in milliseconds.  A value of 0 means that no timeout
	 * is defined.
	 */
	private int								socketTimeout;

	/**
	 * Thread processing incoming connections, or null
	 * if processing has not yet been started (or has been stopped).
	 */
	private volatile Thread					processingThread;


	/**
	 * The work thread pool responsible with executing the scheduled tasks.
	 */
	private WorkThreadPool					threadPool;


	/**
	 * The request counter.
	 */
	private Counter							requestCounter;


	/**
	 * The processed request counter.
	 */
	private Counter							processedCounter;


	/**
	 * The failed to process counter.
	 */
	private Counter							failedToProcessCounter;


	/**
	 * The total number of created connections counter.
	 */
	private Counter							createdConnectionCounter;


	/**
	 * The total request processing time counter.
	 */
	private DoubleCounter					processedTimeCounter;


	/**
	 * The total number of ingress bytes counter.
	 */
	private LongCounter						inSizeCounter;


	/**
	 * The total number of egress bytes counter.
	 */
	private LongCounter						outSizeCounter;


	/**
	 * The reject counter.
	 */
	private Counter							rejectCounter;
	
	/**
	 * The slow request counter.
	 */
	private Counter							slowRequestCounter;

	/**
	 * The date format used in the debug messages.
	 */
	private SimpleDateFormat				dateFormat;



	/**
	 * Constructor.
	 *
	 * @param __context Parent context.
	 * @param __name The name of this PortServer.
	 * @param __serverSocket The ServerSocket to use to create connections.
	 * @param __protocolHandler The ProtocolHandler instance used to dispatch connections.
	 * @param maximumPendingRequests Configuration parameter. The maximum
	 * number of pending requests allowed in this PortServer's thread pool, or 0 if no limit is enforced.
	 * @param workThreadCount Configuration parameter. The maximum number of threads forming
	 * the work thread pool of this PortServer.
	 * @param socketTimeout Configuration parameter. The socket timeout in milliseconds
	 * of the accepted connections. A value of 0 means no timeout is enforced.
	 *
	 * @throws IllegalArgumentException If some parameter is null or invalid.
	 */
	public PortServer1(
		PortServerContext __context, String __name, ServerSocket __serverSocket, ProtocolHandler __protocolHandler, 
			int maximumPendingRequests, int workThreadCount, int socketTimeout)
	{
		// Validate
		if (__context == null) {
			// Every argument is checked before any field is assigned, so a rejected call leaves no
			// half-built server and nothing registered with PortServerLogging.
			throw(new IllegalArgumentException("PortServer1 : Context is null"));
		}
		if (__name == null) {
			throw(new IllegalArgumentException("PortServer1 : Name is null"));
		}
		if (__serverSocket == null) {
			throw(new IllegalArgumentException("PortServer1 : Server socket is null"));
		}
		if (__protocolHandler == null) {
			throw(new IllegalArgumentException("PortServer1 : Protocol handler is null"));
		}
		// Zero means the pending queue is unbounded; only negative values are refused.
		if (maximumPendingRequests < 0) {
			throw(new IllegalArgumentException("PortServer1 : Invalid maximum number of pending requests"));
		}
		// At least one worker is required, otherwise queued connections would never be served.
		if (workThreadCount <= 0) {
			throw(new IllegalArgumentException("PortServer1 : Invalid number of work threads " + workThreadCount));
		}
		// Zero leaves the accepted sockets without a read timeout; see run().
		if (socketTimeout < 0) {
			throw(new IllegalArgumentException("PortServer1 : Invalid socket timeout " + socketTimeout));
		}

		// Assign
		context = __context;
		name = __name;
		serverSocket = __serverSocket;
		protocolHandler = __protocolHandler;
		this.socketTimeout = socketTimeout;

		// Create the counters
		requestCounter = new Counter(0, 1);
		processedCounter = new Counter(0, 1);
		failedToProcessCounter = new Counter(0, 1);
		createdConnectionCounter = new Counter(0, 1);
		// Accumulates processing time in seconds, not nanoseconds; see processedRequest().
		processedTimeCounter = new DoubleCounter(0.0d);
		inSizeCounter = new LongCounter(0L, 1L);
		outSizeCounter = new LongCounter(0L, 1L);
		rejectCounter = new Counter(0, 1);
		slowRequestCounter = new Counter(0, 1);

		// Create the work thread pool
		Message.print("PortServer1", "Creating work thread pool of server '" + name + "'");
		Message.print("PortServer1", "The maximum number of pending requests is " + maximumPendingRequests);
		Message.print("PortServer1", "The number of work threads is " + workThreadCount);
		Message.print("PortServer1", "The socket timeout is " + socketTimeout + " (milliseconds)");
		// The pool starts no threads here; workers are spawned on demand by offerRequest().
		threadPool = new WorkThreadPool(this, maximumPendingRequests, workThreadCount);

		// Prepare the date format
		dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");

		// Register
		PortServerLogging.getInstance().addServer(this);
	}


	/**
	 * Constructor. The parameters used for the work thread pool creation 
	 * (maximum number of pending tasks, number of work threads, socket timeout)
	 * are obtained using the {@link PortServerFactory} default initialization parameters.
	 *
	 * @param __context Parent context.
	 * @param __name The name of this PortServer.
	 * @param __serverSocket The ServerSocket to use to create connections.
	 * @param __protocolHandler The ProtocolHandler instance used to dispatch connections.
	 *
	 * @throws IllegalArgumentException If some parameter is null or invalid.
	 */
	public PortServer1(
		PortServerContext __context, String __name, ServerSocket __serverSocket, ProtocolHandler __protocolHandler)
	{
		// Defaults are looked up by server name, so each named server can carry its own
		// configuration.
		this(__context, __name, __serverSocket, __protocolHandler,
			PortServerFactory.getMaximumPendingRequests(__name), PortServerFactory.getWorkThreadCount(__name), PortServerFactory.getSocketTimeout(__name));
	}


	/**
	 * Closes this PortServer.  The method stops processing, closes the
	 * server socket and the work thread pool and releases allocated resources.
	 */
	public final void close()
	{
		// Unregister
		PortServerLogging.getInstance().removeServer(this);

		// Is the PortServer closed ?
		if (context == null) return;

		// Stop processing connections
		try {
			// The flag is cleared before the socket is closed. The blocked accept() then fails,
			// run() logs that failure, and the loop exits on its next check instead of calling
			// accept() again.
			stopProcessing();
		}
		catch (Exception e) {
			Message.printError("PortServer1", e, "Error during stop processing");
		}

		// Close the server socket
		try {
			// Closing the listen socket is what wakes the processing thread from accept();
			// clearing the flag alone does not.
			serverSocket.close();
		}
		catch (Exception e) {
			Message.printError("PortServer1", e, "Error while closing serversocket");
		}

		// Close the work thread pool
		try {
			// The pool is closed after the listen socket, so no new task is offered to a closed
			// pool. Tasks already queued are still served before the poison tasks.
			threadPool.close();
		}
		catch (Exception e) {
			Message.printError("PortServer1", e, "Error while closing workthread pool");
		}

		// Cleanup
		context = null;
		// From here on the getters for these fields return null, and a second close() only
		// unregisters, because context is already null.
		name = null;
		serverSocket = null;
		protocolHandler = null;
		processingThread = null;
		threadPool = null;
		requestCounter = null;
		inSizeCounter = null;
		outSizeCounter = null;
		dateFormat = null;
	}


	/**
	 * Returns the parent PortServerContext.
	 *
	 * @return The parent PortServerContext or null if the PortServer has been closed.
	 */
	public final PortServerContext getContext()
	{
		return(context);
	}


	/**
	 * Returns the name assigned to this PortServer.
	 *
	 * @return The name assigned to this PortServer or null if the PortServer has been closed.
	 */
	public final String getName()
	{
		return(name);
	}


	/**
	 * Returns the ServerSocket bounded to the port to which this
	 * PortServer is bounded.  The returned object should be considered
	 * read-only and not closed.
	 *
	 * @return The ServerSocket bounded to the TCP/IP port to which this PortServer listens or null if the PortServer has been closed.
	 */
	public final ServerSocket getServerSocket()
	{
		return(serverSocket);
	}


	/**
	 * Starts processing connections on this PortServer. If
	 * processing was already started, then nothing happens.
	 */
	public final void startProcessing()
	{
		// Is a processing thread already present ?
		if (processingThread != null) return;

		// Start thread
		processingThread = new Thread(this, "PortServer:" + name);
		// The thread is named after the server, so stack dumps can be traced to this port.
		processingThread.start();
	}


	/**
	 * Stops processing connections on this PortServer 
	 * (but existing connections are left untouched). If processing
	 * was already stopped, then nothing happens.
	 */
	public final void stopProcessing()
	{
		// Is a processing thread present ?
		if (processingThread == null) return;

		// Stop processing, the loop in the run() method ends
		// at its next iteration
		processingThread = null;
	}


	/**
	 * Returns the current date.
	 *
	 * @return The current date or an empty string if an error happened during the operation.
	 */
	private synchronized String timestamp()
	{
		try {
			return(dateFormat.format(new Date()));
		}
		catch (RuntimeException e) {
			// A formatting failure yields an empty timestamp so that the request log line is still
			// printed.
			return("");
		}
	}


	/**
	 * Dispatches the next request identifier and logs it together with the
	 * pool state. Every 100 requests, runtime information is logged as well.
	 *
	 * @return The next request identifier.
	 */
	public final int dispatchRequestIdentifier()
	{
		// Workers also call this for every keep-alive call on an open connection. One connection
		// can therefore consume several identifiers.
		int requestIdentifier = requestCounter.next();
		int pendingCount = threadPool.getPendingTaskCount();
		int busyCount = threadPool.getBusyWorkerCount();
		Message.print("PortServer1", timestamp() + " : Request " + requestIdentifier + " (" + pendingCount + "p," + busyCount + "b)");

		// Periodic runtime information dump
		if (requestIdentifier % 100 == 0) {
			// The dump runs for every identifier that is a multiple of 100. It is best effort: any
			// failure is swallowed so that the identifier is still returned.
			try {
				Message.print("PortServer1",
					"Port server '" + name + "' (version " + Versions.CURRENT_VERSION + ","
					+ Versions.CURRENT_VERSION_DATE + ") runtime information:");
				Message.print("PortServer1",
					"Traffic : in " + (inSizeCounter.get() >> 20) + "MB, out " + (outSizeCounter.get() >> 20) + "MB");
				Message.printAllStackTraces();
				Runtime runtime = Runtime.getRuntime();
				long totalMemory = runtime.totalMemory() >> 20;
				long freeMemory = runtime.freeMemory() >> 20;
				Message.print("PortServer1",
					"Memory : " + totalMemory + "MB total, " + freeMemory + "MB free, " + (totalMemory - freeMemory) + "MB used, "
					+ (runtime.maxMemory() >> 20) + "MB max");
				Message.print("PortServer1", "Memory use :");
				MemoryUse use = MemoryMonitor.listUse();
				use.print(4);
			}
			catch (Exception e) {
				// Nothing to do
			}
		}
		return(requestIdentifier);
	}


	/**
	 * Main processing loop, running in the processing thread.
	 */
	public final void run()
	{
		// Debug
		try {
			Message.setThreadLabel("<" + name + ">");
		}
		catch (Exception e) {
			Message.printError("PortServer1", e, "Error while setting thread label");
		}

		// Loop
		while (true) {
			// Are we still running ?
			if (processingThread != Thread.currentThread()) break;

			// Wait for a new connection
			Socket socket = null;
			try {
				// Wait
				socket = serverSocket.accept();

				// Assign the socket timeout parameter
				if (socketTimeout > 0) {
					// Only a positive timeout is applied, so zero keeps the socket's default
					// blocking reads.
					socket.setSoTimeout(socketTimeout);
				}

				// Dispatch an identifier to this request
				int requestIdentifier = dispatchRequestIdentifier();

				// Schedule this request
				WorkTask task = new WorkTask(socket, requestIdentifier);
				// Here true means the queue was full and the request must be rejected, not that it
				// was accepted. Once the pool is closed this call throws instead, and the catch
				// below logs it.
				if (threadPool.offerRequest(task))	{
					// Reject the request
					if (protocolHandler instanceof RejectionHandler)	{
						// The rejection hook is used only if the handler implements
						// RejectionHandler; the socket is closed in either case.
						RejectionHandler handler = (RejectionHandler)protocolHandler;
						try {
							handler.reject(socket, requestIdentifier);
						}
						catch (Exception e) {
							Message.printError("PortServer1", e, "Error while rejecting request " + requestIdentifier);
						}
					}
					// Attempt to close the socket
					try {
						socket.close();
					}
					catch (Exception e) {
						// Nothing to do
					}
					// Message
					Message.print("PortServer1", "Server too busy, rejected request " + requestIdentifier);
					// Every 10th rejection dumps the worker stack traces to show what keeps the
					// pool saturated.
					int count = rejectCounter.next();
					if ((count % 10) == 0) {
						threadPool.logStackTraces();
					}
				}
			}
			catch (Exception e) {
				// A failure on one connection never ends the loop. After close() this also absorbs
				// the exception from the closed listen socket before the flag check stops the
				// thread.
				Message.printError("PortServer1", e, "Error while processing request");
				if (socket != null) {
					try {
						socket.close();
					}
					catch (Exception closeError) {
						// Nothing to do
					}
				}
			}
		}
	}


	/*
	 * Implements interface com.torvibex.toolx.network.server.server1.WorkThreadPool.Context
	 */
	/**
	 * Returns the name of the context.
	 * This is used for labeling WorkThread.
	 *
	 * @return The name of the PortServer.
	 */
	public final String getContextName()
	{
		return(name);
	}


	/* Implements interface com.torvibex.toolx.network.server.server1.WorkThread.Context */
	public final PortServer getPortServer()
	{
		return(this);
	}


	public final ProtocolHandler getProtocolHandler()
	{
		return(protocolHandler);
	}


	/**
	 * Called by worker threads once per served call, after the end time has been set.
	 */
	public final void processedRequest(WorkTask task, TransactionInfo info)
	{
		// Update the byte counters
		inSizeCounter.add(info.getInByteCount());
		outSizeCounter.add(info.getOutByteCount());

		// Count the processed request
		processedCounter.next();

		// Did the request fail ?
		if (info.getFailed()) failedToProcessCounter.next();

		// Compute the processing time
		long delay = info.getEndTime() - info.getStartTime();
		// nanoTime differences become seconds: 2,500,000,000 ns gives 2.5.
		double delaySeconds = delay / 1000000000.0;
		processedTimeCounter.add(delaySeconds);
		
		// Is this request too slow ?
		if (delaySeconds > 10d) {
			// The limit is strict, so a call of exactly 10.0 seconds is not counted as slow.
			slowRequestCounter.next();
		}

	}


	public final void printDiagnostics(PrintStream stream)
	{
		stream.println("Port server: '" + name + "'");
		stream.println("Traffic : in " + inSizeCounter.get() + " bytes, out " + outSizeCounter.get() + " bytes");
		// Diagnostics of the parent context follow this server's own lines.
		context.printDiagnostics(stream);
	}


	public final Counter getRequestCounter() {
		return(requestCounter);
	}
	public final Counter getRejectCounter() {
		return(rejectCounter);
	}
	public final Counter getProcessedCounter() {
		return(processedCounter);
	}
	public final Counter getSlowRequestCounter() {
		return(slowRequestCounter);
	}
	public final Counter getFailedToProcessCounter() {
		return(failedToProcessCounter);
	}
	public final int getActiveConnectionCount() {
		// Not tracked by this implementation
		return(0);
	}
	public final Counter getCreatedConnectionCounter() {
		return(createdConnectionCounter);
	}
	public final DoubleCounter getProcessedTimeCounter() {
		return(processedTimeCounter);
	}
	public final LongCounter getInSizeCounter() {
		return(inSizeCounter);
	}
	public final LongCounter getOutSizeCounter() {
		return(outSizeCounter);
	}
	public final int getMaximumWorkerCount()	{
		return(threadPool.getMaximumWorkerCount());
	}
	public final int getBusyWorkerCount()	{
		return(threadPool.getBusyWorkerCount());
	}
	public final int getMaximumPendingTaskCount()	{
		return(threadPool.getMaximumPendingTaskCount());
	}
	public final int getPendingTaskCount()	{
		return(threadPool.getPendingTaskCount());
	}


	/*
	 * Implements interface com.torvibex.tool.test.Testable 
	 */


	public final void runTests(String logPath, String logName, List<TestResult> resultList) throws Exception
	{
		PortServerLogging.runTests(this, logPath, logName, resultList);
	}



}
