package com.torvibex.tool.resource;

import java.io.InputStream;

/**
 * A readable resource: a file or a resource of a module.
 */
public interface Resource {
    /**
     * Tell whether the resource can be read.
     */
    boolean canInput();

    /**
     * Open the resource for reading.
     */
    InputStream getInputStream() throws Exception;

    /**
     * The location (path) of the resource.
     */
    String getLocation();
}
