package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.standard.ExceptionDataObject;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.CheckRequest;
import com.torvibex.tool.network.I_Agent;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.LoadServiceRequest;
import com.torvibex.tool.setting.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Class that represents the dox agent, hosted on a server. The DOXAgent
 * is created by the (DOX) agent factory.
 * 
 * its function is to wrap around the lower-level communication layers and 
 * provide access to services.
 */
final class DOXAgent implements I_Agent {

	/** Valid dox agent locator. */
	private String locator;

	/** The scheme */
	private String scheme;

	/** The server host name*/
	private String host;

	/** The port number */
	private int port;

	/** The path */
	private String path;

	/** The protocol handler used for this agent - one per agent */
	private AProtocolHandler protocolHandler;

	/** The socket factory used by this agent */
	private Object socketFactory;

	/** 
	 * The number of milliseconds the client socket will stay open before 
	 * timing out. 
	 */
	private int timeout;

	/** 
	 * Create the dox agent with the specified locator and protocol handler. 
	 * It should be noted here that each agent needs its own (vs. shared) 
	 * protocol handler as such handlers typically store state information
	 * in order to perform the request processing and transmission.
	 */
	DOXAgent(String locator, AProtocolHandler handler) throws Exception {
		this.timeout = 0;
		this.locator = locator;
		this.protocolHandler = handler;

		// == Parse the locator, which has the form dox://host:post/path or 
		// equivalent
		int index = this.locator.indexOf("://");
		// The locator must contain "://". Without it, indexOf returns -1 and substring throws a
		// StringIndexOutOfBoundsException.
		this.scheme = this.locator.substring(0, index);
		host = this.locator.substring(index + 3);
		port = 1100;
		path = "/agent";
		// The path is split off before the port, so a colon inside the path is never read as the
		// port separator.
		index = host.indexOf('/');
		if (index >= 0) {
			this.path = host.substring(index);
			this.host = host.substring(0, index);
		}
		index = host.indexOf(':');
		if (index >= 0) {
			// A non-numeric port throws a NumberFormatException, and the agent is not created.
			this.port = Integer.parseInt(host.substring(index + 1));
			this.host = host.substring(0, index);
		}

		// == Get some more information from the DOX settings
		String s = Settings.get("dox.socket.timeout", "0");
		// A value of 0 leaves the read timeout unset. A non-numeric setting throws.
		this.timeout = Integer.parseInt(s);

		// == Display the dox agent address
		if (handler.usesSecureSocketLayer(locator)) {
			Message.print(
				"DOXAgent",
				"SSL Server '" + host + "', port " + port + ", timeout " + timeout);
		} else {
			Message.print(
				"DOXAgent",
				"Server '" + host + "', port " + port + ", timeout " + timeout);
		}
	}

	/** 
	 * Return the locator associated with this dox agent 
	 */
	final String getLocator() {
		return locator;
	}

	/** 
	 * Open connection to the specified host and port and return the socket. 
	 * The caller should be able to read, write and close the connection 
	 * using the socket only.
	 * When a socket read times out, a socket exception is raised. The only 
	 * way to make sure that the client socket doesn't wait for replies 
	 * indefinitely is to make sure that the network is safe - the server 
	 * always sends a reply to any request. 
	 * @param host 		The host name or dot address
	 * @param port 		The port number
	 */
	private Socket openSocket(String host, int port) throws Exception {

		// == Step 1 : Retrieve or create the socket factory
		SocketFactory factory = (SocketFactory) socketFactory;
		// The factory is chosen once, from the locator scheme, and cached for all later requests
		// of this agent.
		if (factory == null) {
			boolean secure = protocolHandler.usesSecureSocketLayer(locator);
			factory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
			socketFactory = factory;
		}

		// == Create a new socket to the given server address
		InetAddress address = InetAddress.getByName(host);
		InetSocketAddress saddress = new InetSocketAddress(address, port);
		int retries = 0;
		while (true) {

			try {
				retries++;
				Socket socket = factory.createSocket();
				if (socket instanceof SSLSocket) {
					SSLSocket sslSocket = (SSLSocket) socket;
					SSLParameters params = sslSocket.getSSLParameters();
					params.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(params);
				}
				if (timeout > 0) {
					socket.setSoTimeout(timeout);
				}
				// A connect timeout of 0 waits without limit. The socket timeout set above limits
				// only reads.
				socket.connect(saddress, 0);
				return socket;
			} catch (ConnectException e) {
				String s = e.getMessage();
				// Only connect failures reporting "Connection timed out" are retried, for at most
				// 3 attempts in all. Every other connect failure is thrown at once.
				if (s.indexOf("Connection timed out") >= 0) {
					if (retries == 3) {
						throw e;
					}
				} else {
					throw e;
				}

			}

			// == Wait for a while, display a message and retry

			Message.print("DOXAgent", "Retrying socket connect to '" + host + ":" + port + "' (" + retries + " times)");
			// There is a pause of 2 seconds before each retry, so at most 4 seconds of pauses are
			// added.
			Thread.sleep(2000);
		}
	}

	/** 
	 * Send a request to the remote dox agent. Wait for the reply and then 
	 * return the reply. If the reply is an exception, throw it.
	 */
	final I_DataObject sendRequest(I_DataObject request) throws Exception {
		int port = this.port;
		String dsturl = host;

		// == Step 1 : open the socket to the dox server
		Socket s = openSocket(dsturl, port);

		I_DataObject reply = null;
		try {
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			InputStream in = new BufferedInputStream(s.getInputStream());
			reply = protocolHandler.transmit(s, request, out, in);
			// The streams are closed only when transmit succeeds. The finally block closes the
			// socket in every case.
			out.close();
			in.close();
		} finally {
			s.close();
		}

		//  == If the reply is an exception, throw the exception here  *
		if (reply instanceof Exception) {
			Exception e = (Exception) reply;
			Message.print("DOXAgent", "Got exception from DOX server : " + e);
			throw e;
		}

		// == Any more processing - such as converting a DataObject of type 
		// == "exception" to a java exception
		if (reply instanceof ExceptionDataObject) {
			ExceptionDataObject dobj = (ExceptionDataObject) reply;
			Message.print("DOXAgent", "Got exception from DOX server : " + dobj);
			throw new RuntimeException("DOXAgent : Got exception from server : " + dobj.getMessage());
		}

		// == Return the reply
		return reply;
	}

	/** 
	 * Return true if this agent is local 
	 */
	public final boolean isLocal() {
		return false;
	}

	/** 
	 * Check that this agent exists 
	 */
	public final boolean check() throws Exception {
		// This returns true or throws. It never returns false.
		sendRequest(new CheckRequest());
		return true;
	}

	/** 
	 * Return a shared instance of the specified service created using the 
	 * specified parameters on the remote server. 
	 * @param serviceName 		The name of the service to load     
	 */
	public final I_Service getSharedService(String serviceName) throws Exception {
		if (serviceName == null)
			throw new IllegalArgumentException("DOXAgent : The service name is null");

		// Nothing is sent to the server here, so an unknown service name only fails on the first
		// process call.
		return new DOXService(this, serviceName);
	}

	/** 
	 * Return an instance of the specified service created using the 
	 * specified parameters on the remote server. 
	 * @param serviceName 		The name of the service to load
	 * @param serviceAlias 		The alias of the service. By default this is 
	 *                  		the same as the service name
	 * @param serviceOwner 		The name of the user who owns this service.     
	 * @param serviceParams 	The additional parameters passed to the service
	 *                  		at creation time
	 */
	public final I_Service getSharedService(
		String serviceName,
		String serviceAlias,
		String serviceOwner,
		String[] serviceParams)
		throws Exception {
		String name = serviceName;
		if (serviceName == null)
			throw new IllegalArgumentException("DOXAgent : The service name is null");

		// == First ask the agent to instantiate the service
		sendRequest(new LoadServiceRequest(name, serviceOwner, serviceParams));

		return new DOXService(this, serviceName);
	}

	/** 
	 * Close this proxy; nothing is sent to the server.
	 */
	public final void close() throws Exception {

	}

	/** 
	 * Return information about this object. 
	 */
	public final String toString() {
		return "[DOXAgent:agent='" + locator + "']";
	}
}
