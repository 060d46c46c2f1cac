package com.torvibex.toolx.network.server.server1;

import java.net.Socket;

/**
 * Task scheduled for processing in the work thread pool of a
 * {@link PortServer1}.
 * <p>
 * It encapsulates a client socket and an identifier associated to this request.
 */
final class WorkTask
{
	/**
	 * The socket connected to a client.
	 */
	private Socket						socket;


	/**
	 * The identifier of this request.
	 */
	private int							requestIdentifier;



	/**
	 * Constructor.
	 *
	 * @param __socket The socket connected to a client.
	 * @param __requestIdentifier The identifier of this request.
	 *
	 * @throws IllegalArgumentException If __socket is null.
	 */
	WorkTask(Socket __socket, int __requestIdentifier)
	{
		// Validate
		if (__socket == null) {
			// A null socket is reserved for poison tasks, which only the no-argument constructor
			// creates.
			throw(new IllegalArgumentException("WorkTask : Socket is null"));
		}

		// Assign
		socket = __socket;
		requestIdentifier = __requestIdentifier;
	}


	/**
	 * Constructor. Used to create "poison" requests.
	 * The {@link #isEmpty()} method is used to test if the
	 * instance is a "poison" request.
	 */
	WorkTask()
	{
		// Nothing to do
	}


	/**
	 * Returns true if empty (poison).
	 *
	 * @return True if empty (poison).
	 */
	final boolean isEmpty()
	{
		// A poison task is recognised by its missing socket alone; its identifier stays 0.
		if (socket == null) return(true);
		else return(false);
	}


	/**
	 * Returns the socket connected to the client.
	 *
	 * @return The socket connected to the client or null.
	 */
	final Socket getSocket()
	{
		return(socket);
	}


	/**
	 * Returns the identifier associated to this request.
	 *
	 * @return The identifier associated to this request.
	 */
	final int getRequestIdentifier()
	{
		return(requestIdentifier);
	}

}
