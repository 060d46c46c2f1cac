/*
 * Plugs the TIFF reader and writer into the image API: register adds both classes by name to the
 * read and write managers, and unregister removes the same two names.
 */
package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * Extension for the TIFF format.
 */
public final class TIFFExtension implements Extension {

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.extension.Extension#getDescription()
     */
    public final String getDescription() {
        return "TIFF extension to the tool image API";
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.extension.Extension#register()
     */
    public final void register() throws Exception {
        // The factories are passed as class names, not instances, so the managers create them.
        ImageReadManager.addFactory(TIFFReader.class.getName());
        ImageWriteManager.addFactory(TIFFWriter.class.getName());
    }

    /*
     * (non-Javadoc)
     * @see com.torvibex.tool.extension.Extension#unregister()
     */
    public final void unregister() throws Exception {
        // Removal uses the same names that register added.
        ImageReadManager.removeFactory(TIFFReader.class.getName());
        ImageWriteManager.removeFactory(TIFFWriter.class.getName());
    }

}
