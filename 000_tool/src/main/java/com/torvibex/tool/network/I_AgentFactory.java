package com.torvibex.tool.network;

/**
 * Creates agents and services from locators (URLs); registered with {@link Network} by class name.
 */
public interface I_AgentFactory {

    /** Return true when this factory can open the given locator. */
    public boolean accepts(String locator);

    /** Return the protocols (locator schemes) this factory supports. */
    public String[] getSupportedProtocols();

    /** Open the agent given by the locator. */
    public I_Agent openAgent(String locator) throws Exception;

    /** Open the service given by the locator (the agent locator followed by "/service"). */
    public I_Service openService(String locator) throws Exception;
}
