package com.torvibex.tool.network;

/**
 * Told when a container loads or unloads a service.
 */
public interface I_ServiceListener {

    /** Called after a service has been loaded. */
    public void loadedService(I_ServiceContainer container, I_ServiceProvider provider);

    /** Called when a service is being unloaded. */
    public void unloadedService(I_ServiceContainer container, I_ServiceProvider provider);
}
