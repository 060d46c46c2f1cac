package com.torvibex.toolx.network.server.server1;

import com.torvibex.tool.message.Message;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.ProtocolHandler;
import com.torvibex.toolx.network.server.TransactionInfo;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Thread pool used by {@link PortServer1}
 * to dispatch running tasks.
 * <p>
 * The thread pool maintains a pool of worker threads
 * to dispatch connections/requests handling.
 * <p>
 * The interface used by the WorkThreadPool to interact with
 * its context is {@link Context Context}.
 * <p>
 * The scheduled tasks are objects of type {@link WorkTask WorkTask}.
 *
 */
final class WorkThreadPool implements WorkThread.Context
{
	/**
	 * Context using that work thread pool.
	 */
	private Context							context;


	/**
	 * The maximum number of tasks that can be in the request queue, or zero if
	 * there is no limit.
	 */
	private int								maximumPendingTaskCount;


	/**
	 * The maximum number of threads of the work thread pool,
	 * that is the maximum number of scheduled tasks that can be executed
	 * concurrently.
	 */
	private int								maximumWorkerCount;


	/**
	 * Set to true when close() is called.
	 * The pending tasks continue to be processed normally,
	 * new tasks are rejected, and poison tasks are
	 * scheduled in the request queue.
	 * The worker threads stop after
	 * the pending tasks in the request queue have been processed.
	 */
	private boolean							closed;


	/**
	 * Dispatching queue storing tasks.
	 */
	private BlockingQueue<WorkTask>			requestQueue;


	/**
	 * Worker threads array.
	 */
	private ArrayList<WorkThread>			workThreads;


	



	/**
	 * Constructor.
	 *
	 * @param context Work thread pool context.
	 * @param maximumPendingTaskCount The maximum number of tasks that can be in the request queue, or zero or negative if there is no limit.
	 * @param maximumWorkerCount The maximum number of threads of the work thread pool.
	 */
	WorkThreadPool(Context context, int maximumPendingTaskCount, int maximumWorkerCount)
	{
		// Assign
		this.context = context;
		this.maximumPendingTaskCount = maximumPendingTaskCount;
		this.maximumWorkerCount = maximumWorkerCount;

		// Queue
		if (maximumPendingTaskCount > 0) {
			// With a bound, offer() fails once that many tasks are waiting, and the caller then
			// rejects the request.
			requestQueue = new LinkedBlockingQueue<WorkTask>(maximumPendingTaskCount);
		}
		else {
			// Zero or negative means unbounded, so offer() never fails for lack of room.
			requestQueue = new LinkedBlockingQueue<WorkTask>();
		}

		// Create the array of worker threads
		workThreads = new ArrayList<WorkThread>(maximumWorkerCount);
	}


	/**
	 * Schedules the sending of poison tasks which will
	 * stop each worker thread.
	 */
	final void close()
	{
		// Repeated calls do nothing, so no further poison tasks are added.
		if (closed) return;

		// Mark as closed
		closed = true;

		// Add poisons
		int workThreadCount;
		synchronized (workThreads) {
			workThreadCount = workThreads.size();
		}
		boolean interrupted = false;
		for (int i=0; i<workThreadCount; i++) {
			// Poison tasks are queued behind the pending tasks, which are therefore served first.
			// One is queued per spawned worker, waiting for room when the queue is full.
			while (true) {
				try {
					requestQueue.put(new WorkTask());
					break;
				}
				catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}


	/**
	 * Creates a new work thread if needed.
	 */
	private void spawnWorkThread()
	{
		// The lock guards the list against getBusyWorkerCount() and logStackTraces() running on
		// other threads.
		synchronized (workThreads) {
			// Already the maximum number of threads ?
			int workThreadCount = workThreads.size();
			if (workThreadCount >= maximumWorkerCount) return;

			// Is there at least one idle thread ?
			boolean found = false;
			Iterator<WorkThread> iterator = workThreads.iterator();
			while (iterator.hasNext()) {
				WorkThread thread = iterator.next();
				// An idle worker will pick up the task just queued, so no thread is added.
				// Example: with a maximum of 8 and 3 busy workers, a 4th is created and labelled
				// "name.4".
				if (!thread.isRunning())	{
					found = true;
					break;
				}
			}

			// Create a new thread if needed
			if (!found) {
				workThreadCount ++;
				// The new index is the list size after the add, so labels run 1, 2, 3 and so on.
				workThreads.add(new WorkThread(this, workThreadCount, context.getContextName() + "." + workThreadCount));
			}
		}
	}


	/**
	 * Offers (asynchronously) a request to be dispatched.
	 * If the request could not be queued (queue full), the method returns true
	 * and the caller is responsible for rejecting it.
	 *
	 * @param task Task to be executed.
	 *
	 * @return True if cannot be processed (should be rejected), False otherwise.
	 */
	final boolean offerRequest(WorkTask task)
	{
		// Check
		if (closed) {
			// PortServer1.run() catches this exception and logs it as a failed request.
			throw(new RuntimeException("WorkThreadPool : The work thread pool has been closed"));
		}

		// If we cannot queue this request
		if (!requestQueue.offer(task)) return(true);

		// Create a new work thread if needed
		spawnWorkThread();

		// Can be processed
		return(false);
	}


	final int getMaximumWorkerCount()
	{
		return(maximumWorkerCount);
	}
	
	
	final int getBusyWorkerCount()
	{
		synchronized (workThreads) {
			int count = 0;
			Iterator<WorkThread> iterator = workThreads.iterator();
			while (iterator.hasNext()) {
				WorkThread thread = iterator.next();
				if (thread.isRunning()) count ++;
			}
			return(count);
		}
	}


	final int getMaximumPendingTaskCount()
	{
		return(maximumPendingTaskCount);
	}


	final int getPendingTaskCount()
	{
		// After close() this count includes the queued poison tasks.
		return(requestQueue.size());
	}


	/*
	 * Implements interface (com.torvibex.toolx.network.server.server1.WorkThread : Context)
	 */
	public final PortServer getPortServer()
	{
		return(context.getPortServer());
	}


	public final ProtocolHandler getProtocolHandler()
	{
		return(context.getProtocolHandler());
	}


	public final WorkTask getRequest() throws InterruptedException
	{
		// Blocks until a task arrives; WorkThread.run() handles an interruption by waiting again.
		return(requestQueue.take());
	}


	public final void processedRequest(WorkTask task, TransactionInfo info)
	{
		context.processedRequest(task, info);
	}


	public final void printDiagnostics(PrintStream stream)
	{
		context.printDiagnostics(stream);
	}


	/**
	 * Logs the stack traces of each worker thread.
	 */
	final void logStackTraces()
	{
		synchronized (workThreads) {
			Message.print("WorkThreadPool", "Listing the stacktraces of the " + workThreads.size() + " work threads:");
			Iterator<WorkThread> iterator = workThreads.iterator();
			while (iterator.hasNext()) {
				WorkThread workThread = iterator.next();
				Message.print("WorkThreadPool", "Work thread <" + workThread.getLabel() + "> stacktrace:");
				Thread t = workThread.getThread();
				// The field is null once the worker's run() has ended after a poison task.
				if (t == null) {
					Message.print("WorkThreadPool", "Thread is null");
					continue;
				}
				StackTraceElement[] stackTrace = t.getStackTrace();
				for (int i=0; i<stackTrace.length; i++) {
					Message.print("WorkThreadPool", " " + stackTrace[i]);
				}
			}
		}
	}


	public final int dispatchRequestIdentifier()
	{
		return(context.dispatchRequestIdentifier());
	}


	/**
	 * Context using this work thread pool.
	 */
	interface Context
	{
		String getContextName();
		int dispatchRequestIdentifier();
		PortServer getPortServer();
		ProtocolHandler getProtocolHandler();
		void processedRequest(WorkTask task, TransactionInfo info);
		void printDiagnostics(PrintStream stream);
	}

}
