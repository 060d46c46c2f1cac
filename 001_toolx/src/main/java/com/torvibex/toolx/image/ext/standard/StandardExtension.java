/*
 * Plugs the standard Java image reader and writer into the tool's image managers. register adds
 * both factories by class name, and unregister removes the same two names.
 */
package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * Extension providing the standard image reading function 
 * built from the standard Java classes.
 * 
 */
public final class StandardExtension implements Extension
{

public final String getDescription()
{
    return "Standard extension to the tool image API";
}

public final void register() throws Exception
{
    ImageReadManager.addFactory(StandardReader.class.getName());
    
    ImageWriteManager.addFactory(StandardWriter.class.getName());
}

public final void unregister() throws Exception
{
    ImageReadManager.removeFactory(StandardReader.class.getName());
    
    ImageWriteManager.removeFactory(StandardWriter.class.getName());
}

    
}
