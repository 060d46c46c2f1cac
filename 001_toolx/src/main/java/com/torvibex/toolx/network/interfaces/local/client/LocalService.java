package com.torvibex.toolx.network.interfaces.local.client;

import com.torvibex.tool.network.I_Agent;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.I_ServiceProvider;

/**
 *<orbit.struct orbit.kind="class" orbit.model="special" orbit.protection="default">
 * @struct.title Local Service
 * @struct.signature LocalService
 * @struct.description A service simply wrapping a service provider instance in
 * the local container. Directly running as a usual Java method call, but
 * managed as a I_Service instance, independant from other local services.
 *</orbit.struct>
 */
final class LocalService
implements
I_Service
{
	/** The parent agent */
	private I_Agent agent;
	/** Service provider instance */
	private I_ServiceProvider provider;
	
	/**
	 *<orbit.method orbit.type="constructor">
	 * @method.title Constructor
	 * @method.signature LocalService(I_Agent agent, I_ServiceProvider provider)
	 * @method.description Default constructor, used by LocalServiceContainer
	 * @method.param agent Agent the service belongs to
	 * @method.param provider Associated service provider
	 *</orbit.method>
	 */
	LocalService(
		I_Agent agent,
		I_ServiceProvider provider)
	{
		this.agent = agent;
		this.provider = provider;
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Get Agent
	 * @method.signature I_Agent getAgent()
	 * @method.description Get the parent agent
	 * @method.return agent The parent agent
	 *</orbit.method>
	 */
	public final I_Agent getAgent()
	{
		return this.agent;
	}
		
	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Close
	 * @method.signature void close()
	 * @method.description Close the service
	 * @method.throws Exception Thrown if there is a problem closing the 
	 * service
	 *</orbit.method>
	 */
	public final void close() throws Exception
	{
		// Do nothing, we do not intend to close local service instances
		// (shared among various calls and clients)
	}

	/**
	 *<orbit.method orbit.type="final">
	 * @method.title Process
	 * @method.signature Object process(Object input) throws Exception
	 * @method.description Process a request
	 * @method.param input Argument object
	 * @method.return output Processing result
	 * @method.throws Exception Thrown if there is a problem processing the 
	 * given request
	 *</orbit.method>
	 */
	public final Object process(Object input) throws Exception
	{
		return this.provider.process(input);
	}
}
