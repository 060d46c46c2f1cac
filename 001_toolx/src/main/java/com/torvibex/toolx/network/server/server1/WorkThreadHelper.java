package com.torvibex.toolx.network.server.server1;

import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.ProtocolHandlerContext;

import java.io.PrintStream;

/**
 * Implementation of {@link ProtocolHandlerContext} used
 * inside the work thread pool, used to handle requests.
 *
 */
final class WorkThreadHelper implements ProtocolHandlerContext
{
	/**
	 * Parent context object.
	 */
	private WorkThread.Context				context;


	/**
	 * Task.
	 */
	private WorkTask						task;


	/**
	 * User object for the {@link ProtocolHandlerContext} interface.
	 */
	private Object							handler;


	/**
	 * Constructor.
	 *
	 * @param context Parent context
	 * @param task Associated socket and request identifier.
	 */
	WorkThreadHelper(WorkThread.Context context, WorkTask task)
	{
		super();
		this.context = context;
		this.task = task;
	}


	public final int getConnectionId()
	{
		// Connection identifiers are not assigned by this implementation, so this is always 0.
		return(0);
	}


	public final Object getHandler()
	{
		return(handler);
	}


	public final void setHandler(Object handler)
	{
		this.handler = handler;
	}


	/**
	 * Throws a RuntimeException which warns about
	 * this class not implementing async writing.
	 */
	public final void writeData(byte[] data, int offset) throws Exception
	{
		// Handlers must use the synchronous streams in TransactionInfo; asynchronous writes always
		// fail here.
		throw(new RuntimeException("WorkThreadHelper : Async writing not implemented"));
	}


	public final void shutdownInput() throws Exception
	{
		// This acts on the live client socket, so the connection is half-closed for every later
		// call on it.
		task.getSocket().shutdownInput();
	}


	public final void shutdownOutput() throws Exception
	{
		task.getSocket().shutdownOutput();
	}


	public final boolean isClosed()
	{
		// Always reported as open
		return(false);
	}


	public final void printDiagnostics(PrintStream stream)
	{
		// The identifier is the one of the call that created this helper.
		stream.println("The request identifier: " + task.getRequestIdentifier());
		context.printDiagnostics(stream);
	}


	public final PortServer getPortServer()
	{
		return(context.getPortServer());
	}


}
