package com.torvibex.tool.network;

/**
 * A service that a service container loads from its declaration.
 */
public interface I_ServiceProvider {

    /** Load (start) the service in the container. */
    public void load(I_ServiceContainer container, ServiceDeclaration declaration) throws Exception;

    /** Unload (stop) the service. */
    public void unload() throws Exception;

    /** Process a request and return the reply. */
    public Object process(Object request) throws Exception;
}
