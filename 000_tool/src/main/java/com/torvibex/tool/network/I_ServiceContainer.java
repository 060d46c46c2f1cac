package com.torvibex.tool.network;

import com.torvibex.tool.test.Testable;

/**
 * A container that holds service providers by name.
 */
public interface I_ServiceContainer extends Testable {

    /** Return the service with the given name (case-insensitive), or null. */
    public I_ServiceProvider find(String name);

    /** Create, load and register the service of a declaration. */
    public void load(ServiceDeclaration declaration) throws Exception;
}
