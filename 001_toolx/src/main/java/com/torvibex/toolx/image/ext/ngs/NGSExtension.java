/*
 * Plugs the NGS reader into the image API: register adds NGSReader to ImageReadManager's factories
 * by class name, and unregister removes that same entry.
 */
package com.torvibex.toolx.image.ext.ngs;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

/**
 * NGS image formats extension implementation
 */
public final class NGSExtension implements Extension {

    public final String getDescription() {
        return "NGS extension to the tool image API";
    }

    public final void register() throws Exception {
        ImageReadManager.addFactory(NGSReader.class.getName());
    }

    public final void unregister() throws Exception {
        ImageReadManager.removeFactory(NGSReader.class.getName());
    }
}
