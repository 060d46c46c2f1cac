/*
 * Plugs the ADF reader into the image API by adding ADFReader's class name to ImageReadManager's
 * factories on register and removing it on unregister.
 */
package com.torvibex.toolx.image.ext.esri.adf;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

public final class ADFExtension implements Extension {

    @Override
    public final String getDescription() {
        return "ADF extension to the tool image API";
    }

    @Override
    public final void register() throws Exception {
        ImageReadManager.addFactory(ADFReader.class.getName());
    }

    @Override
    public final void unregister() throws Exception {
        ImageReadManager.removeFactory(ADFReader.class.getName());
    }
}
