package com.torvibex.toolx.image.ext.esri;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;
import com.torvibex.tool.image.ImageWriteManager;

/**
 * <code>FLTExtension</code> is the extension for ESRI type images.
 */
public final class FLTExtension implements Extension {

	/**
	 * @return description.
	 * @see Extension#getDescription()
	 */
	public final String getDescription() {
		return "ESRI FLT extension to the tool image API";
	}

	/**
	 * @throws Exception if unable to register the extension.
	 * @see Extension#register()
	 */
	public final void register() throws Exception {
		// Factories are registered by class name; unregister must remove the same names.
		ImageReadManager.addFactory(FLTReader.class.getName());
		ImageWriteManager.addFactory(FLTWriter.class.getName());
	}

	/**
	 * @throws Exception if unable to un-register the extension.
	 * @see Extension#unregister()
	 */
	public final void unregister() throws Exception {
		ImageReadManager.removeFactory(FLTReader.class.getName());
		ImageWriteManager.removeFactory(FLTWriter.class.getName());
	}
}
