package com.torvibex.tool.network;

/**
 * A service reached through an agent.
 */
public interface I_Service {

    /** Return the agent that gives access to this service. */
    public I_Agent getAgent() throws Exception;

    /** Process a request and return the reply. */
    public Object process(Object request) throws Exception;

    /** Close the service. */
    public void close() throws Exception;
}
