package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.dataobject.I_DataObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Class that handles the communication for a specific protocol at the 
 * client side. The protocol handler is used by the associated agent for
 * the purpose of sending a request and retrieving the reply. 
 */
/* -- Functional description -----------------------------------------------

	The communication with a dox server involves several aspects, including
	the connect timeout, the request timeout or the data representation of
	the request and reply. 

   -------------------------------------------------------------------------- */
public interface AProtocolHandler {

	/**
	 * Create a copy of this protocol handler. Since these protocol handlers
	 * store state information about the last communication - such as the 
	 * number of exchanged data objects - a specific protocol handler instance
	 * should only be used for communicating with a specific agent. 
	 * To make sure that an agent gets its own protocol handler, each agent
	 * should be created with a deep copy of the original protocol handler.
	 */
	public AProtocolHandler copy();

	/**
	 * Return the name of this protocol handler. 
	 * For instance : 'DOX'
	 */
	public String getName();

	/**
	 * Return the type of the data used for exchanging requests and replies
	 * via this protocol. For instance, for a binary protocol this method 
	 * could return 'binary' while for a xml protocol it could return 'xml'.
	 */
	public String getType();

	/**
	 * Return true if this protocol handler will be able to handle the 
	 * specified agent locator. 
	 */
	public boolean accepts (String locator);

	/**
	 * Return the list of protocols covered by this protocol handler. For 
	 * instance for a binary protocol this method could return : 
	 * {"dox", "sdox"}
	 */
	public String[] getSupportedProtocols();

	/**
	 * Return true if the given agent locator indicates that the request 
	 * needs secure communcation, through the use of SSL.
	 * For instance the locator 'sdox://127.0.0.1' indicates that the 
	 * services provided by this agent will be accessed through a secure, 
	 * SSL enabled, socket connection.
	 */
	public boolean usesSecureSocketLayer(String locator);

	/**
	 * Process the specified request that will be sent to the specified socket. 
	 * Use the specified socket output stream to send the processed request to 
	 * the socket, and use the specified socket input stream to return
	 * the reply. 
	 * @param socket 		The client socket
	 * @param request 		The reqeust data object
	 * @param outputStream 	The output stream of the socket
	 * @param inputStream 	The input stream of the socket.
	 */
	public I_DataObject transmit(Socket socket, I_DataObject request, OutputStream outputStream, InputStream inputStream) throws Exception;

	/**
	 * Return the size of the previous read operation. If the transmission 
	 * goes through a network, the read and write byte count should take into
	 * account the additional bytes (such as security keys and etc.)
	 */
	public long getReadByteCount();

	/**
	 * Return the size of the previous write operation. If the transmission 
	 * goes through a network, the read and write byte count should take into
	 * account the additional bytes (such as security keys and etc.)
	 */
	public long getWriteByteCount();
}
