package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.network.I_Agent;
import com.torvibex.tool.network.I_Service;
import com.torvibex.tool.network.RunServiceReply;
import com.torvibex.tool.network.RunServiceRequest;

/**
 * Class that represents a specific service, running on a remote server. 
 */
final class DOXService implements I_Service {

	/** The associated dox agent */
	private DOXAgent agent;

	/** The name of the service */
	private String serviceName;

	/**
	 * Create a service object, given the agent and the name of the
	 * service.
	 * @param agent           The agent to which this service is bound
	 * @param serviceName     The name of the service
	 */
	DOXService(DOXAgent agent, String serviceName) {
		this.agent = agent;
		this.serviceName = serviceName;
	}

	/**
	 * Return the agent associated with this service 
	 */
	public final I_Agent getAgent() {
		return agent;
	}

	/**
	 * Process a request and return the reply
	 */
	public final Object process(Object request) throws Exception {

		// == Check the request object to be a data object
		if (request == null) {
			throw new RuntimeException("DOXService : Cannot process a null request");
		} else if (!(request instanceof I_DataObject)) {
			// Only I_DataObject requests can be wrapped in a RunServiceRequest for transport.
			throw new RuntimeException("DOXService : Request is no dataobject : '" + request.getClass().getName() + "'");
		}

		RunServiceRequest req = new RunServiceRequest(serviceName, (I_DataObject) request);

		// Server exceptions are already thrown by sendRequest. Any reply that is not a
		// RunServiceReply fails this cast with a ClassCastException.
		RunServiceReply reply = (RunServiceReply) agent.sendRequest(req);
		if (reply == null)
			throw new RuntimeException(
				"DOXService : Failed to contact service '"
					+ serviceName
					+ "' on server '"
					+ agent.getLocator()
					+ "'");

		// The wrapped reply object is returned unwrapped, and it may be null.
		return reply.getReplyObject();
	}

	/**
	 * Close the connection to the remote service
	 */
	public final void close() throws Exception {

	}

	/** 
	 * Return information about this service 
	 */
	public final String toString() {
		return "[DOXService:agent='" + agent.getLocator() + "',service='" + serviceName + "']";
	}
}
