package com.torvibex.toolx.network.interfaces.dox.client;

import com.torvibex.tool.Classes;
import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.network.Network;

/**
 * Class that represents the DOX extension to the network component API.
 */
public final class DOXExtension implements Extension {

	/** 
	 * Create the DOX extension to the tool network API
	 */
	public DOXExtension() {
		// == Map the old package name to the legacy package
		Classes.addOldPackageName(
			"com.eurotronics.components.edc.dox.",
			"com.torvibex.toolx.network.interfaces.dox.legacy.");
	}

	/** 
	 * Return a description of this extension to the network API
	 */
	public final String getDescription() {
		return "DOX extension to the tool network API";
	}

	/** 
	 * Register the DOX extension to the network scheme
	 */
	public final void register() throws Exception {
		// The factory is registered by class name, and unregister must remove the same name.
		Network.addFactory(DOXAgentFactory.class.getName());
	}

	/** 
	 * Unregister the DOX extension to the network scheme
	 */
	public final void unregister() throws Exception {
		// The old package mapping added in the constructor is not removed here.
		Network.removeFactory(DOXAgentFactory.class.getName());
	}
}
