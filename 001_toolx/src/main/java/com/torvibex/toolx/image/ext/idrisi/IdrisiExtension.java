package com.torvibex.toolx.image.ext.idrisi;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * IdrisiExtension is the plug-in extension for ImageX to provide access to
 * Idrisi raster grid data. It provides both a reader and a writer.
 *
 */
public final class IdrisiExtension
	implements Extension
{
/**
 * get the description.
 *
 * @return the description of this extension.
 */
public final String getDescription()
{
	return "Idrisi extension to the tool image API";
}

/**
 * Register the ImageX API plugins for the IdrisiReader and
 * IdrisiWriter.
 */
public final void register()
	throws Exception
{
	// Registered by class name; unregister must remove these same names.
	ImageReadManager.addFactory(IdrisiReader.class.getName());
	ImageWriteManager.addFactory(IdrisiWriter.class.getName());
}

/**
 * Unregister (reverse registration) the IdrisiReader and IdrisiWriter
 * plugins.
 */
public final void unregister()
	throws Exception
{
	// Removes exactly the names added by register, reader and writer together.
	ImageReadManager.removeFactory(IdrisiReader.class.getName());
	ImageWriteManager.removeFactory(IdrisiWriter.class.getName());
}

}
