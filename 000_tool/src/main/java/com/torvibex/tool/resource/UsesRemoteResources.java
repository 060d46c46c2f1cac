package com.torvibex.tool.resource;

/**
 * Implemented by readers whose data may come from remote hosts.
 */
public interface UsesRemoteResources {
    /**
     * Tell whether remote resources are used.
     */
    boolean hasRemoteResources();
}
