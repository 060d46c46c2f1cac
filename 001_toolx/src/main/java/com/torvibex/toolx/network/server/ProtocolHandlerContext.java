package com.torvibex.toolx.network.server;

import java.io.PrintStream;

/**
Base interface that contains data and functionality that is unique to the ProtocolHandler instance.
*/
public interface ProtocolHandlerContext
{
	/**
	Return the source connection id.
	@return 	The source connection id.
	*/
	public int getConnectionId();

	/**
	Return the handler that is associated with the context.
	@return The handler for the context.
	*/
	public Object getHandler();

	/**
	Set the handler that is associated with the context.
	@param handler the handler for the context
	*/
	public void setHandler ( Object handler );

	/**
	Write data to the remote host.
	@param b buffer for data to write
	@param length Number of bytes to write from the buffer
	*/
	public void writeData ( byte[]b, int length )
		throws Exception;

	/**
	Shut down the input side of the connection.
	*/
	public void shutdownInput()
		throws Exception;

	/**
	Shut down the output side of the connection.
	*/
	public void shutdownOutput()
		throws Exception;

	/**
	Return whether the context is closed or not.
	@return true if the context is closed, false if not.
	*/
	public boolean isClosed();

	/**
	Print application-specific diagnostics.
	@param out PrintStream to write to.
	*/
	public void printDiagnostics(PrintStream out);

	/**
	Return the port server instance this context is associated with.
	*/
	public PortServer getPortServer();

}
