package com.torvibex.toolx.image.ext.omi;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * OMI extension.
 *
 *
 */
public final class OMIExtension implements Extension {

    /**
     * @return The description of the extension
     */
    public String getDescription() {

        return "OMI extension to the tool image API";
    }

    /**
     * Register the extension.
     *
     * @throws Exception Exception.
     */
    public void register() throws Exception {

        // Factories are registered by class name. unregister removes the same two names, so both
        // methods must be changed together.
        ImageReadManager.addFactory(OMIReader.class.getName());
        ImageWriteManager.addFactory(OMIWriter.class.getName());
    }

    /**
     * Un register the extension.
     *
     * @throws Exception Exception.
     */
    public void unregister() throws Exception {

        ImageReadManager.removeFactory(OMIReader.class.getName());
        ImageWriteManager.removeFactory(OMIWriter.class.getName());
    }
}
