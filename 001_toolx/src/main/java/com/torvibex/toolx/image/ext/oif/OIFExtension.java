/*
 * Registers OIF support with the image API by adding the OIFReader and OIFWriter class names as
 * read and write factories; unregister removes both entries in the same order.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * OIF image formats extension implementation
 */
public final class OIFExtension implements Extension {

    public final String getDescription() {
	return "OIF extension to the tool image API";
    }

    public final void register() throws Exception {
	ImageReadManager.addFactory(OIFReader.class.getName());
	ImageWriteManager.addFactory(OIFWriter.class.getName());
    }

    public final void unregister() throws Exception {
	ImageReadManager.removeFactory(OIFReader.class.getName());
	ImageWriteManager.removeFactory(OIFWriter.class.getName());
    }
}
