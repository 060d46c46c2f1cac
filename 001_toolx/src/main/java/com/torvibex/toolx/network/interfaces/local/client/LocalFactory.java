package com.torvibex.toolx.network.interfaces.local.client;

import com.torvibex.tool.network.I_Agent;
import com.torvibex.tool.network.I_AgentFactory;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.ServiceWrapper;

/**
 *<orbit.struct orbit.kind="class" orbit.model="local" orbit.protection="public">
 * @struct.title Local Service Factory
 * @struct.signature LocalFactory
 * @struct.description Allows running applications locally, using local
 * services for processings.
 *</orbit.struct>
 */
public final class LocalFactory
implements
I_AgentFactory
{
	/**
	 *<orbit.method orbit.type="constructor">
	 * @method.title Constructor
	 * @method.signature LocalFactory()
	 * @method.description Default constructor
	 *</orbit.method>
	 */
	public LocalFactory()
	{
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Accepts
	 * @method.signature boolean accepts(String locator)
	 * @method.description Check if this factory accepts the specified service
	 * locator (i.e. url)
	 * @method.param locator The service locator
	 * @method.return accepts True if this factory can open the service from
	 * the specified locator
	 *</orbit.method>
	 */
	public final boolean accepts(
		String locator)
	{
		if(locator != null)
		{
			if(
				!locator.equalsIgnoreCase("local") &&
				!locator.toLowerCase().startsWith("local/"))
			{
				return false;
			}
		}
		return true;
	}

    /**
	 *<orbit.method orbit.type="final">
	 * @method.title Get Supported Protocols
	 * @method.signature String[] getSupportedProtocols()
	 * @method.description Get the list of protocols supported by this agent
	 * factory
	 * @method.return protocols Array of protocol names
	 *</orbit.method>
	 */
	public final String[] getSupportedProtocols()
	{
		return new String[] {"local"};
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Open Agent
	 * @method.signature I_Agent openAgent(String locator)
	 * @method.description Create a new agent based on a locator (explicit or
	 * implicit)
	 * @method.param locator Locator for the agent
	 * @method.return agent The agent
	 * @method.throws Exception Thrown in case a new agent based on the
	 * locator cannot be created
	 *</orbit.method>
	 */
	public final I_Agent openAgent(
		String locator) throws Exception
	{
		if(locator != null)
		{
			if(!locator.equalsIgnoreCase("local"))
			{
				throw new IllegalArgumentException(
					"LocalFactory : Invalid locator for local agent '" +
					locator + "'");
			}
		}
		return LocalServiceContainer.getInstance();
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Open Service
	 * @method.signature I_Service openService(String locator)
	 * @method.description Create a new service based on a locator (explicit or
	 * implicit)
	 * @method.param locator Locator for the service
	 * @method.return service The service
	 * @method.throws Exception Thrown in case a new service based on the
	 * locator cannot be created
	 *</orbit.method>
	 */
	public final I_Service openService(
		String locator) throws Exception
	{
		if(
			locator == null || !locator.toLowerCase().startsWith("local/"))
		{
			throw new IllegalArgumentException(
				"LocalFactory : Invalid locator for local service '" +
				locator + "'");
		}
		
		// Take agent locator part and service name part
		String agentLocator = locator.substring(0, 5);
		String serviceName = locator.substring(6);

		// Get associated agent
		I_Agent agent;
		I_Service service;
		agent = openAgent(agentLocator);
		service = agent.getSharedService(serviceName);
		if(service == null)
		{
			throw new Exception(
				"LocalFactory : Unknown local service '" +
				serviceName + "'");
		}
		return new ServiceWrapper(
			agent,
			service);
	}
}
