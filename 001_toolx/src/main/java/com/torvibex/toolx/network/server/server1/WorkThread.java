package com.torvibex.toolx.network.server.server1;

import com.torvibex.tool.message.Message;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerFactory;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.PrintStream;
import java.net.Socket;

/**
 * Worker thread encapsulation used by {@link PortServer}'s work
 * thread pool support.
 *
 */
final class WorkThread implements Runnable
{
	/**
	 * Context of processing.
	 * The interface abstracts the actual implementation class.
	 */
	private Context							context;


	/**
	 * Index (starting from 1) corresponding to the
	 * way this thread has been spawned.
	 *
	 */
	private int								index;


	/**
	 * The label identifying this worker thread, in
	 * form of "contextName.index" where contextName returns
	 * the context value returned by {@link WorkThreadPool.Context#getContextName()}
	 * and index is the index assigned to this thread.
	 */
	private String							label;


	/**
	 * The thread embedding this worker thread.
	 */
	private Thread							thread;
	

	/**
	 * Flag used to stop processing.
	 * True if the worker thread is busy serving client calls.
	 * Doesn't track open connections that are idle, just
	 * indicates if serving calls.
	 */
	private volatile boolean				running;


	/**
	 * Constructor.
	 *
	 * @param context Context for processing.
	 * @param index Worker thread index assigned by the WorkThreadPool.
	 * @param label Worker identifying label.
	 */
	WorkThread(Context context, int index, String label)
	{
		// Assign
		this.context = context;
		// The index is 1-based and matches the suffix of the label built by WorkThreadPool.
		this.index = index;
		this.label = label;

		// Debug
		Message.print("WorkThread", "Starting worker thread <" + this.label + ">");

		// Start thread
		thread = new Thread(this, "PortWorker" + this.label);
		// The thread starts only after every field is assigned, so run() sees the label and the
		// context.
		thread.start();
	}


	/**
	 * Returns the label identifying this worker thread.
	 *
	 * @return The label identifying this worker thread.
	 */
	final String getLabel()
	{
		return(label);
	}


	/**
	 * Returns the embedded thread instance. It is set to
	 * null once the worker thread has stopped.
	 *
	 * @return The embedded thread instance or null.
	 */
	final Thread getThread()
	{
		return(thread);
	}


	/**
	 * WorkThreadPool treats a worker that is not running as idle when it decides whether to spawn
	 * another one.
	 */
	final boolean isRunning()
	{
		return(running);
	}


	/**
	 * Serves the calls of a connection until it is closed or the
	 * keep-alive request limit is reached.
	 *
	 * @param task The task to serve.
	 *
	 * @return True if the task is a poison task, false otherwise.
	 */
	private boolean serveConnection(WorkTask task)
	{
		// Firstly get the keep-alive timeout parameter from the PortServerFactory
		int keepAliveTimeout = PortServerFactory.getSocketKeepAliveTimeout(context.getPortServer().getName());
		
		// Secondly get the keep-alive request count parameter from the PortServerFactory
		int keepAliveRequests = PortServerFactory.getSocketKeepAliveRequests(context.getPortServer().getName());

		// Set the keep-alive timeout on the current socket only once
		boolean timeoutSet = false;
		
		// Iterate
			int callCount = 0;
			Socket socket = task.getSocket();
			// Poison is checked before running is set, so a stopping worker is never reported as
			// busy.
			if (task.isEmpty()) {
				// Stop
				return(true);
			}
			running = true;
			// A keepAliveRequests of zero allows any number of calls per connection. With 5, the
			// loop ends after the fifth call.
			while (running && (keepAliveRequests == 0 || callCount < keepAliveRequests))	{
				// We need an identifier for this call
				int requestIdentifier = context.dispatchRequestIdentifier();
				
				// If this is not the first loop, the connection was kept open:
				// create a task for the next call on the same socket
				if (task == null) {
					// Later calls on the same socket use the identifier just dispatched. The first
					// call keeps the one assigned when the connection was accepted.
					task = new WorkTask(socket, requestIdentifier);
					Message.printDebug("WorkThread", "Waiting for a next request on open connection...");					
				}
				
				// Create an empty TransactionInfo and set the startTime and the requestIdentifier
				TransactionInfo info = new TransactionInfo();
				// nanoTime is used only for the duration, which PortServer1 converts to seconds.
				info.setStartTime(System.nanoTime());
				info.setRequestIdentifier(task.getRequestIdentifier());

				// Assign the streams and the remote socket address
				try {				
					info.setInputStream(task.getSocket().getInputStream());
					info.setOutputStream(task.getSocket().getOutputStream());
					info.setRemoteSocketAddress(task.getSocket().getRemoteSocketAddress());
					
					// Process the current call
					context.getProtocolHandler().process(new WorkThreadHelper(context, task), info);
					
					// Whether the connection stays open is decided by the protocol handler through
					// the TransactionInfo.
					if (info.getKeepOpen()) {
						// Set the keep-alive timeout parameter only the first time
						if (!timeoutSet)	{
							// This replaces the accept-time timeout for waits between calls. It is
							// set once because it is the same for the whole connection, and a
							// value of 0 means reads wait indefinitely.
							task.getSocket().setSoTimeout(keepAliveTimeout);
							timeoutSet = true;
						}
					}
					else	{
						// Stop serving this connection and close its streams
						running = false;
						info.getOutputStream().close();
						info.getInputStream().close();
					}
				}
				catch (Throwable exc) {
					// An empty address is used when the lookup fails, so the error is still
					// logged.
					String remoteAddress = "";
					try {
						remoteAddress = task.getSocket().getInetAddress().getHostAddress();
					}
					catch (Exception exc1) {
						// nothing to do
					}
					// Logging
					Message.printError("WorkThread", exc, "Error while processing request " + task.getRequestIdentifier() + " of client '" + remoteAddress + "'");
					// The current call failed to be processed, finish this transaction
					running = false;
					// Any Throwable, Errors included, ends this connection and marks the call as
					// failed for the counters.
					info.setFailed(true);
				}
				// Assign the current time to the endTime
				info.setEndTime(System.nanoTime());

				// Close the socket
				if (!info.getKeepOpen()) {
					// The socket is closed only when the handler did not ask to keep it open.
					try {
						task.getSocket().close();
					}
					catch (Exception e) {
						Message.printError("WorkThread", e, "Error while closing socket of request " + task.getRequestIdentifier());
					}
				}
				
				// Append the log message immediately
				Message.print("WorkThread", TransactionInfo.getLogLabel(info));
				
				// Send the statistics to the context
				context.processedRequest(task, info);

				// How many calls have been served?
				callCount ++;

				// The next iteration creates a new task on the same socket
				task = null;
			}
			// The connection is finished: the worker is idle and the socket is released
			running = false;
			try {
				socket.close();
			}
			catch (Exception e) {
				Message.printError("WorkThread", e, "Error while closing socket of connection");
			}
		// False sends the worker back to the queue for its next task.
		return(false);
	}
	

	/*
	 * Implements interface (runnable : Runnable)
	 */
	public final void run()
	{
		// Debug
		try {
			Message.setThreadLabel("<" + label + ">");
		}
		catch (Exception e) {
			Message.printError("WorkThread", e, "Error while setting thread label");
		}

		// Main processing loop
		while (true) {
			// Process pending tasks
			try {
				// Serve the current socket
				boolean poison;
				// Only a poison task leaves this loop. An interrupted take() simply waits again,
				// and other exceptions and Errors are logged before the worker resumes. After the
				// loop ends, getThread() returns null.
				do {
					// Wait for a socket and serve it
					WorkTask task = context.getRequest();
					poison = serveConnection(task);
				}
				while (!poison);
				// The only way to get out from this loop is a poison task
				break;
			}
			catch (InterruptedException e) {
				// Nothing to do
			}
			catch (Exception e) {
				Message.printError("WorkThread", e, "Exception in the work thread processing loop");
			}
			catch (Error e) {
				Message.printError("WorkThread", e, "Error in the work thread processing loop");
			}
		}

		// Clean
		thread = null;
		// Debug
		Message.print("WorkThread", "Worker thread stopped");
	}

	
	/**
	 * Context of processing.
	 */
	interface Context
	{
		/**
		 * Implemented by WorkThreadPool. It forwards every method to PortServer1 except
		 * getRequest(), which it serves from its own queue.
		 */
		PortServer getPortServer();
		int dispatchRequestIdentifier();
		ProtocolHandler getProtocolHandler();
		WorkTask getRequest() throws InterruptedException;
		void processedRequest(WorkTask task, TransactionInfo info);
		void printDiagnostics(PrintStream stream);
	}

}
