package com.torvibex.toolx.network.interfaces.speedtest.server;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_ServiceContainer;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.PortService;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.toolx.network.server.PortServer;
import com.torvibex.toolx.network.server.PortServerFactory;

import java.util.Properties;

/**
 *<orbit.struct orbit.kind="class" orbit.model="simple" orbit.protection="public
">
 * @struct.title Speed Test Service
 * @struct.signature SpeedTestService
 * @struct.description Service answering speedtest requests, to evaluate
 * network connection speed.
 *</orbit.struct>
 */
@SuppressWarnings("unused")
public final class SpeedTestService
implements
I_ServiceProvider,
PortService
{
	/** Parent service container */
	private I_ServiceContainer container;
	/** Our service declaration */
	private ServiceDeclaration declaration;
	
	/** Our port server */
	private PortServer server;
	
	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Load
	 * @method.signature void load(I_ServiceContainer container,
	 * ServiceDeclaration declaration)
	 * @method.description Load the service in the container
	 * @method.param container Parent service container
	 * @method.param declaration This service declaration
	 * @method.throws Exception Thrown if there is a problem loading the 
	 * object
	 *</orbit.method>
	 */
	public final void load(
		I_ServiceContainer container,
		ServiceDeclaration declaration) throws Exception
	{
		this.container = container;
		this.declaration = declaration;

		// Initialize the port listener
		Properties props;
		props = declaration.getStartProperties();
		String host = props.getProperty("host", "all");
		int portNumber = PortServerFactory.resolvePortNumber(
			props.getProperty("port"),
			1100);
		// An empty host or "none" disables the listener
		if(host.length() != 0 && !host.equalsIgnoreCase("none"))
		{
			this.server = PortServerFactory.create(
				null,
				"speedtest",
				false,
				host,
				portNumber,
				new SpeedTestProtocolHandler(),
				true);
		}
		else
		{
			this.server = null;
		}
		if(this.server != null)
		{
			this.server.startProcessing();
		}
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Unload
	 * @method.signature void unload()
	 * @method.description Unload and release the service
	 * @method.throws Exception Thrown in case of release problems
	 *</orbit.method>
	 */
	public final void unload() throws Exception
	{
		// Release port server
		if(this.server != null)
		{
			this.server.stopProcessing();
			try
			{
				this.server.getServerSocket().close();
			}
			catch(Exception e)
			{
				Message.printError(
					"SpeedTestService",
					e,
					"Error while stopping server socket");
			}
			this.server = null;
		}
	}
	
	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Process
	 * @method.signature Object process(Object input)
	 * @method.description Process a service input and get servicer output
	 * @method.param input Input object of the service
	 * @method.return output Associated output object
	 * @method.throws Thrown in case of processing exceptions
	 *</orbit.method>
	 */
	public final Object process(
		Object input) throws Exception
	{
		return null;
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Get Port Count
	 * @method.signature int getPortCount()
	 * @method.description Get the number of ports used by the service
	 * @method.return count Number of ports used by the service
	 *</orbit.method>
	 */
	public final int getPortCount()
	{
		return 1;
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Get Port Name
	 * @method.signature String getPortName(int index)
	 * @method.description Get the port name for a given port index
	 * @method.param index Port index (0..getPortCount()-1)
	 * @method.return portName Port name
	 *</orbit.method>
	 */
	public final String getPortName(int index)
	{
		return "speedtest";
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Get Port Number
	 * @method.signature String getPortNumber(int index)
	 * @method.description Get the port number for a given port index
	 * @method.param index Port index (0..getPortCount()-1)
	 * @method.return portNumber Port number
	 *</orbit.method>
	 */
	public final String getPortNumber(int index)
	{
		Properties props;
		props = declaration.getStartProperties();
		int value = PortServerFactory.resolvePortNumber(
			props.getProperty("port"),
			1100);
		return "" + value;
	}
}
