package com.torvibex.tool.network;

/**
 * An agent: a (local or remote) container that gives access to its services.
 */
public interface I_Agent {

    /** Return true when the agent runs in this process. */
    public boolean isLocal() throws Exception;

    /** Check that the agent answers; return true when it does. */
    public boolean check() throws Exception;

    /** Return the service with the given name. */
    public I_Service getSharedService(String name) throws Exception;

    /**
     * Return the service with the given name, loading it first when the agent does not hold it.
     * @param name the service name
     * @param alias the environment (alias) name
     * @param className the class of the service provider
     * @param parameters the "key=value" start parameters
     */
    public I_Service getSharedService(String name, String alias, String className, String[] parameters) throws Exception;

    /** Close the connection to the agent. */
    public void close() throws Exception;
}
