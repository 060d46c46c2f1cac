/*
 * Plugs BMP support into the image read and write managers: register adds the fully qualified
 * class names of BMPReader and BMPWriter as factories, and unregister removes those same names, so
 * the two calls are meant to be paired.
 */
package com.torvibex.toolx.image.ext.bmp;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * Extension to the image API in order to provides reading/write of the BMP 
 * image format.
 *
 * 
 */
public final class BMPExtension implements Extension
{
    public final String getDescription() {
        return "BMP extension to the tool image API";
    }
    
    public final void register() throws Exception {
        ImageReadManager.addFactory(BMPReader.class.getName());
        ImageWriteManager.addFactory(BMPWriter.class.getName());
    }

    public final void unregister() throws Exception {
        ImageReadManager.removeFactory(BMPReader.class.getName());
        ImageWriteManager.removeFactory(BMPWriter.class.getName());
    }
}
