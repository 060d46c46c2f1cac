package com.torvibex.toolx.network.server;

import com.torvibex.tool.counter.Counter;
import com.torvibex.tool.counter.DoubleCounter;
import com.torvibex.tool.counter.LongCounter;
import com.torvibex.tool.test.Testable;

import java.net.ServerSocket;

/**
Base interface for port server implementations.
*/
public interface PortServer extends Testable
{
	/**
	Returns the port server name.
	@return the port server name
	*/
	public String getName();
	
	/**
	Returns the server socket associated with the port server.
	@return the server socket associated with the port server
	*/
	public ServerSocket getServerSocket();
	
	/**
	Start processing.
	*/
	public void startProcessing();
	
	/**
	Requests the port server to stop processing.
	*/
	public void stopProcessing();
	
	/**
	Closes the port server.
	*/
	public void close();
	
	/**
	Returns the request counter, which indicates the number of incoming requests received.
	@return the request counter
	*/
	public Counter getRequestCounter();
	
	/**
	Returns the reject counter, which indicates the number of incoming requests that were rejected.
	@return the reject counter
	*/
	public Counter getRejectCounter();
	
	/**
	Returns the processed counter, which indicates the number of incoming requests that were processed.
	@return the processed counter
	*/
	public Counter getProcessedCounter();
	
	/**
	Returns the slow request counter, which indicates the number of incoming requests that took too long to process.
	@return the slow request counter
	*/
	public Counter getSlowRequestCounter();
	
	/**
	Returns the failed-to-process counter, which indicates the number of requests that failed to be processed.
	@return the failed-to-process counter
	*/
	public Counter getFailedToProcessCounter();
	
	/**
	Returns the number of active connections.
	@return the number of active connections
	*/
	public int getActiveConnectionCount();
	
	/**
	Returns the created connection counter, which indicates the number of times that a connection
	was created.
	@return the created connection counter
	*/
	public Counter getCreatedConnectionCounter();
	
	/**
	Returns the processed time counter, which indicates the time that was spent processing requests.
	@return the processed time counter
	*/
	public DoubleCounter getProcessedTimeCounter();
	
	/**
	Returns the in-size counter, which indicates the number of incoming bytes received from the
	remote host.
	@return the in-size counter
	*/
	public LongCounter getInSizeCounter();
	
	/**
	Returns the out-size counter, which indicates the number of outgoing bytes sent to the
	remote host.
	@return the out-size counter
	*/
	public LongCounter getOutSizeCounter();
	
	/**
	Returns the maximum number of workers for this port server.
	@return the maximum number of workers for this port server
	*/
	public int getMaximumWorkerCount();
	
	/**
	Returns the number of workers that are currently servicing a request.
	@return the number of workers that are currently servicing a request
	*/
	public int getBusyWorkerCount();
	
	/**
	Returns the maximum number of tasks allowed in the task queue for this port server.
	@return the maximum number of tasks allowed in the task queue for this port server
	*/
	public int getMaximumPendingTaskCount();
	
	/**
	Returns the current number of tasks in the task queue.
	@return the current number of tasks in the task queue
	*/
	public int getPendingTaskCount();
}
