package com.torvibex.toolx.network.interfaces.local.client;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.network.I_Agent;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;
import com.torvibex.tool.network.ServiceDeclaration;
import com.torvibex.tool.setting.Settings;
import com.torvibex.toolx.network.container.ServiceContainer;

import java.io.File;

/**
 *<orbit.struct orbit.kind="class" orbit.model="special" orbit.protection="default">
 * @struct.title Local Service Container
 * @struct.signature LocalServiceContainer
 * @struct.description Container agent for local service execution, wrapping
 * default Network agent (i.e. local to each machine).
 *</orbit.struct>
 */
public final class LocalServiceContainer
implements
I_Agent
{
	/** Singleton instance */
	private static LocalServiceContainer instance = null;
	/** Lock for singleton instance creation */
	private static Object lock = new Object();

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Get Instance
	 * @method.signature LocalServiceContainer getInstance()
	 * @method.description Get the local service container (singleton)
	 * @method.return container The local service container instance
	 * @method.throws Exception Thrown in case the container cannot be
	 * created
	 *</orbit.method>
	 */
	public static LocalServiceContainer getInstance() throws Exception
	{
		synchronized(lock)
		{
			if(instance == null)
			{
				// Create the singleton instance
				LocalServiceContainer created = new LocalServiceContainer();
				
				// Load services from services directory
				String servicesDir = Settings.get(
					"local.servicedir",
					"<SYSTEMPATH>/services");
				created.container.loadServices(servicesDir);
				instance = created;
			}
		}
		return instance;
	}

	/** The service container instance */
	private ServiceContainer container = new ServiceContainer();

	/**
	 *<orbit.method orbit.type="constructor">
	 * @method.title Constructor
	 * @method.signature LocalServiceContainer()
	 * @method.description Default constructor
	 *</orbit.method>
	 */
	private LocalServiceContainer()
	{
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Is Local
	 * @method.signature boolean isLocal()
	 * @method.description Check if this agent is local or not (i.e. wraps a 
	 * remote container service)
	 * @method.return isLocal True if this agent is local
	 *</orbit.method>
	 */
	public final boolean isLocal()
	{
		return true;
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Check
	 * @method.signature boolean check()
	 * @method.description Check if the agent connection has not timed-out
	 * @method.return isValid True if the agent connection has been re-established
	 *</orbit.method>
	 */
	public final boolean check() throws Exception
	{
		// Local agents can never timeout (they are local)
		return true;
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Close
	 * @method.signature void close()
	 * @method.description Close the agent connection
	 * @method.throws Exception Thrown if there is a problem closing the 
	 * agent
	 *</orbit.method>
	 */
	public final void close() throws Exception
	{
	}
	
	/***************************************************************************
	 * Services management
	 **************************************************************************/

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Get Service
	 * @method.signature I_Service getSharedService(String name, String
	 * environment, String kind, String[] params)
	 * @method.description Get a service from the agent, using given service
	 * declaration elements
	 * @method.param name Service name (not the kind!)
	 * @method.param environment Environment name
	 * @method.param kind Structure or object kind of the service. In some 
	 * cases, it is also possible to prefix the kind by a '?', to signify
	 * a service callback with automatic type.
	 * @method.param params List of parameters definitions for the service
	 * creation
	 * @method.return service Service instance associated to the given 
	 * service name, or null if no such service for the container
	 * @method.throws Exception Thrown if the service cannot be found, or
	 * if there is a creation problem
	 *</orbit.method>
	 */
	public final I_Service getSharedService(
		String name,
		String environment,
		String kind,
		String[] params) throws Exception
	{
		// Try to use locally installed service
		I_ServiceProvider provider;
		provider = this.container.find(name);
		if(provider != null)
		{
			return new LocalService(
				this,
				provider);
		}
		
		// Try to find local service otherwise
		File installDir = new File(Settings.replaceMetaMappings(
			"<SYSTEMPATH>/services/" + name));
		
		// Build service declaration
		ServiceDeclaration declaration = new ServiceDeclaration(
			name,
			kind,
			params,
			null,
			installDir);
		
		// Register declaration
		this.container.load(declaration);
		
		// Create the service
		I_ServiceProvider newProvider;
		newProvider = this.container.find(name);
		return new LocalService(
			this,
			newProvider);
	}
	
	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Get Service
	 * @method.signature I_Service getSharedService(String name)
	 * @method.description Get a service from the agent, using given name
	 * @method.param name Service name
	 * @method.return service Service instance associated to the given 
	 * service name, or null if no such service for the container
	 * @method.throws Exception Thrown if the service cannot be found, or
	 * if there is a creation problem
	 *</orbit.method>
	 */
	public final I_Service getSharedService(
		String name) throws Exception
	{
		// Find local service provider
		I_ServiceProvider provider;
		provider = this.container.find(name);
		if(provider != null)
		{
			return new LocalService(
				this,
				provider);
		}

		// Local service not found
		Message.print(
			"LocalServiceContainer",
			"Service '" + name + "' not found");
		
		return null;
	}
}
