package com.torvibex.toolx.image.ext.ermapper;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * The ERMapperExtension class allows to register
 * and unregister the ERMapper image extension
 */
public final class ERMapperExtension implements Extension {
    /**
     * Public constructor
     */
    public ERMapperExtension(){
        // Nothing to do here
    }

    /**
     * Get a description of this extension
     * @return Description
     */
    public final String getDescription(){
        return "ERMapper extension to the tool image API";
    }

    /**
     * Register the extension
     * @throws Exception if error
     */
    public final void register()throws Exception{
        ImageReadManager.addFactory(ERMapperReader.class.getName());
        ImageWriteManager.addFactory(ERMapperWriter.class.getName());
    }

    /**
     * Unregister the extension
     * @throws Exception if error
     */
    public final void unregister()throws Exception{
        ImageReadManager.removeFactory(ERMapperReader.class.getName());
        ImageWriteManager.removeFactory(ERMapperWriter.class.getName());
    }
}
