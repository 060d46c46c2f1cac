package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.network.I_Agent;
import com.torvibex.tool.network.I_AgentFactory;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.ServiceWrapper;
import com.torvibex.tool.setting.Settings;

import java.util.ArrayList;

/**
 * Class that creates a DOX agent and connects to the remote server.
 */
public final class DOXAgentFactory implements I_AgentFactory {

	/** 
	 * The protocol handlers supported by this agent factory - 
	 * the creation of one handler per DOX agent is guaranteed by this factory
	 */
	private AProtocolHandler[] handlers =
		new AProtocolHandler[] { new BinaryProtocolHandler()};

	/** 
	 * Return the protocol handler that accepts the specified locator 
	 */
	private AProtocolHandler findHandler(String locator) {
		// The first handler that accepts the locator wins, so the order of the array decides the
		// match.
		for (int i = 0; i < handlers.length; i++) {
			AProtocolHandler handler = handlers[i];
			if (handler.accepts(locator))
				return handler;
		}

		return null;
	}

	/** 
	 * Return true if this factory will be able to create an agent 
	 * from the given locator. 
	 */
	public final boolean accepts(String locator) {
		AProtocolHandler handler = findHandler(locator);
		if (handler != null)
			return true;

		return false;
	}

	/** 
	 * Return the protocols accepted by this dox  agent factory 
	 */
	public final String[] getSupportedProtocols() {
		// Protocols are collected in handler order, and a protocol named by two handlers appears
		// twice.
		ArrayList list = new ArrayList();
		for (int i = 0; i < handlers.length; i++) {
			AProtocolHandler handler = handlers[i];
			String[] protocols = handler.getSupportedProtocols();
			for (int j = 0; j < protocols.length; j++) {
				list.add(protocols[j]);
			}
		}

		// == Make an array out of the list and return it
		String[] protocols = new String[list.size()];
		protocols = (String[]) list.toArray(protocols);
		return protocols;
	}

	/** 
	 * Open a proxy to the agent referenced by this locator. The agent can be 
	 * on the current machine, in which case direct access to agent will be 
	 * established, or can reside on a remote server.
	 * @param locator 		he agent locator - e.g. 'dox://127.0.0.1/agent'
	 */
	public final I_Agent openAgent(String locator) throws Exception {
		// Meta mappings are expanded before matching, so the scheme test sees the final locator.
		locator = Settings.replaceMetaMappings(locator);

		// == Create the handler
		AProtocolHandler handler = findHandler(locator);
		if (handler == null) {
			throw new IllegalArgumentException("DOXAgentFactory : Invalid locator for DOX agent '" + locator + "'");
		}

		// Each agent gets its own copy, because a handler keeps the byte counts of its last
		// exchange.
		return new DOXAgent(locator, handler.copy());
	}

	/** 
	 * Open a connection to the service referenced by this locator. 
	 * The service can reside on the current machine or on a remote server.
	 * @param locator 		he service locator - e.g. 'dox://127.0.0.1/user'
	 */
	public final I_Service openService(String locator) throws Exception {
		locator = Settings.replaceMetaMappings(locator);
		if (!accepts(locator)) {
			throw new IllegalArgumentException(
				"DOXAgentFactory : Invalid locator for DOX service '"
					+ locator
					+ "'");
		}

		// == Open the agent and the remote service

		int p = locator.lastIndexOf('/');
		String agentName = locator.substring(0, p);
		String serviceName = locator.substring(p + 1);

		I_Agent agent = openAgent(agentName);
		// The single-argument form sends no request, so the server is first contacted when the
		// service processes a request.
		I_Service service = agent.getSharedService(serviceName);

		// == Return the service 
		return new ServiceWrapper(agent, service);
	}

}
