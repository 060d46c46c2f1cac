package com.torvibex.tool.extension;

/**
 * An extension of the tool API: registers its factories (readers, writers, tables, network
 * agents) with the managers. {@code Start.init} registers the extensions that the modules list.
 */
public interface Extension {
    /**
     * A short description of the extension.
     */
    String getDescription();

    /**
     * Add the factories of this extension to the managers.
     */
    void register() throws Exception;

    /**
     * Remove the factories of this extension from the managers.
     */
    void unregister() throws Exception;
}
