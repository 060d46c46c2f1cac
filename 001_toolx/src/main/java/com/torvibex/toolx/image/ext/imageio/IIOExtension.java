/*
 * Registers the ImageIO-backed reader and writer with the image read and write managers by class
 * name, and unregister removes the same two names, so the pair is always added and dropped
 * together.
 */
package com.torvibex.toolx.image.ext.imageio;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

public final class IIOExtension implements Extension {

    public final String getDescription() {
        return "IIO extension to the tool image API";
    }

    public final void register() throws Exception {        
        ImageReadManager.addFactory(IIOReader.class.getName());
        ImageWriteManager.addFactory(IIOWriter.class.getName());
    }

    public final void unregister() throws Exception {
        ImageReadManager.removeFactory(IIOReader.class.getName());
        ImageWriteManager.removeFactory(IIOWriter.class.getName());
    }
}
