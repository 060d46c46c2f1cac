package com.torvibex.toolx.image.ext.erdas;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.image.ImageReadManager;

/**
 * Registers the Erdas IMG reader with the tool image API.
 */
public final class ErdasExtension implements Extension {

	/** {@inheritDoc} */
	@Override
	public final String getDescription() {
		return "Erdas extension to the tool image API";
	}

	/** {@inheritDoc} */
	@Override
	public final void register() throws Exception {
		// Registered by class name; unregister must pass the same name to remove it.
		ImageReadManager.addFactory(IMGReader.class.getName());
	}

	/** {@inheritDoc} */
	@Override
	public final void unregister() throws Exception {
		ImageReadManager.removeFactory(IMGReader.class.getName());
	}

}
