package com.torvibex.tool.resource;

import java.io.InputStream;

/**
 * Service through which a module exposes its own resources to core.tool
 * (found with {@link java.util.ServiceLoader}).
 */
public interface ResourceLoader {
    /**
     * The module's resource folder, such as {@code /resources_core_toolx}; it holds the
     * list of the module's extensions, {@code extensions.ini}.
     */
    String getResourceFolder();

    /**
     * Open a resource of the module by its absolute path; null when the module does not hold it.
     */
    InputStream getResourceAsStream(String path);
}
