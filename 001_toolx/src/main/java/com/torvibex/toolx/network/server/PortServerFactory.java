package com.torvibex.toolx.network.server;

import com.torvibex.tool.Numbers;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.Network;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.server.server1.PortServer1;
import com.torvibex.toolx.network.server.server2.PortServer2;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Properties;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

/**
Factory to create PortServer instances.  The factory can create PortServer1 or PortServer2
instances depending on settings.
*/
public final class PortServerFactory
{
	/**
	Key for the KeyStore filename.
	*/
	public static final String KEYSTORE_FILENAME = "KEYSTORE_FILENAME";

	/**
	Because only static methods are defined, a private constructor is used to
	prevent construction.
	*/
	private PortServerFactory()
	{
	}

	/**
	Resolve a configuration server name to a global server name.
	@param serverName portserver name as would be in a configuration file.
	*/
	public static String resolveServerName ( String serverName )
	{
		return Network.resolveServerName(serverName);
	}

	/**
	Resolve the port number to use for a server.
	@param serverName the server name (use resolveServerName() to determine).
	@param defaultPort the port number specified in the configuration.
	@return the port number to use for the port.
	*/
	public static int resolvePortNumber(String serverName, int defaultPort)
	{
		return Network.resolvePortNumber(serverName, defaultPort);
	}

	/**
	Returns the maximum number of  simultaneous requests to keep pending for the PortServer2.
	@param serverName server for which count should be returned (settings will be used if available).
	@return the maximum number of  simultaneous requests to keep pending for the PortServer2.
	*/
	public static int getMaximumPendingRequests(String serverName)
	{
		// The setting key is built from the server name, e.g. server "web" reads
		// portserver.web.maximum.pending.requests, and 128 is passed as the default. Only the
		// asynchronous path of create() reads this value.
		return Numbers.getInteger(Settings.get( "portserver." + serverName + ".maximum.pending.requests"), 128 );
	}

	/**
	Returns the work thread count for the PortServer2.
	@param serverName server for which count should be returned (settings will be used if available).
	@return the work thread count for the PortServer2.
	*/
	public static int getWorkThreadCount(String serverName)
	{
		// Read only on the asynchronous path of create(); 32 is passed as the default thread
		// count.
		return Numbers.getInteger(Settings.get( "portserver." + serverName + ".workthread.count"), 32 );
	}

	/**
	Returns the socket timeout for the server.
	@param serverName server for which count should be returned (settings will be used if available).
	@return the socket timeout for the server.
	*/
	public static int getSocketTimeout(String serverName)
	{
		return Numbers.getInteger(Settings.get( "portserver." + serverName + ".socket.timeout"), 0 );
	}

	/**
	Returns the keepalive timeout for the server.
	@param serverName server for which count should be returned (settings will be used if available).
	@return the timeout for the server.
	*/
	public static int getSocketKeepAliveTimeout(String serverName)
	{
		// create() does not read the keepalive settings; 10000 is passed as the default.
		return Numbers.getInteger(Settings.get( "portserver." + serverName + ".keepalive.timeout"), 10000 );
	}

	/**
	Returns the keepalive request count for the server.
	@param serverName server for which count should be returned (settings will be used if available).
	@return the request count for the server.
	*/
	public static int getSocketKeepAliveRequests(String serverName)
	{
		return Numbers.getInteger(Settings.get( "portserver." + serverName + ".keepalive.request.count"), 100 );
	}

	/**
	Create a PortServer instance.
	@param context information for the application that needs the PortServer functionality.
	@param serverName the global PortServer name, used for consistency with settings.
	@param isSecure true if HTTPS, false if not.
	@param addressString the IP address to bind to, or null or "all" to bind to all.
	@param port the port number.
	@param handler handler to process transactions.
	@param async If true, then an asynchronous server may be returned.
	@return a PortServer instance.
	@see PortServer1
	@see PortServer2
	@see PortServerContext
	@see ProtocolHandler
	*/
	public static PortServer create (
		PortServerContext context,
		String serverName,
		boolean isSecure,
		String addressString,
		int port,
		ProtocolHandler handler,
		boolean async)
		throws Exception
	{
		return create ( context, serverName, isSecure, addressString, port, handler, async, null );
	}

	/**
	Create a PortServer instance.
	@param context information for the application that needs the PortServer functionality.
	@param serverName the global PortServer name, used for consistency with settings.
	@param isSecure true if HTTPS, false if not.
	@param addressString the IP address to bind to, or null or "all" to bind to all.
	@param port the port number.
	@param handler handler to process transactions.
	@param async If true, then an asynchronous server may be returned.
	@param properties optional properties used to configure the asynchronous server.
	@return a PortServer instance.
	@see PortServer1
	@see PortServer2
	@see PortServerContext
	@see ProtocolHandler
	*/
	public static PortServer create (
		PortServerContext context,
		String serverName,
		boolean isSecure,
		String addressString,
		int port,
		ProtocolHandler handler,
		boolean async,
		Properties properties )
		throws Exception
	{
		// Global settings can force or disable async behavior for all port servers.
		String asyncDefault = Settings.get("portserver.async.default", "true");

		// Any value other than "false", including the unset default, forces async to true and
		// overrides the caller's argument. The async parameter only has effect when this setting
		// is "false".
		if ( !asyncDefault.equalsIgnoreCase("false") )
		{
			Message.printDebug( "PortServerFactory", "Defaulting to the new async port server");
			async = true;
		}

		String asyncDisable = Settings.get("portserver.async.disable", "false");

		// Checked after the default, so portserver.async.disable=true always wins and yields the
		// synchronous server.
		if ( asyncDisable.equalsIgnoreCase("true") )
		{
			Message.printDebug( "PortServerFactory", "Disabling the new async port server");
			async = false;
		}

		ServerSocket serverSocket = null;
		InetAddress serverAddress = null;

		// Null or "all" leaves serverAddress null, which binds to every local interface on both
		// paths. getByName may do a name lookup and throws if the host cannot be resolved.
		if ((addressString != null) && !addressString.equalsIgnoreCase("all"))
		{
			serverAddress = InetAddress.getByName(addressString);
		}

		if ( !async )
		{
			ServerSocketFactory tsf;

			if (isSecure)
			{
				tsf = SSLServerSocketFactory.getDefault();
			}
			else
			{
				tsf = ServerSocketFactory.getDefault();
			}

			if (serverAddress == null)
			{
				// A backlog of 0 lets the socket implementation use its default queue length.
				serverSocket = tsf.createServerSocket( port, 0 );
			}
			else
			{
				serverSocket = tsf.createServerSocket( port, 0, serverAddress );
			}

			Message.print( "PortServerFactory", "Creating synchronous port server");

			return new PortServer1 (context, serverName, serverSocket, handler);
		}

		int maxReq = getMaximumPendingRequests(serverName);

		int threadCount = getWorkThreadCount(serverName);

		int socketTimeout = getSocketTimeout(serverName);

		Message.print( "PortServerFactory", "Creating asynchronous port server");
		// A null address here gives the wildcard address.
		InetSocketAddress socketAddress = new InetSocketAddress(serverAddress, port);

		return new PortServer2 (context, serverName, isSecure, socketAddress, handler, maxReq, threadCount, socketTimeout, properties);
	}
}
