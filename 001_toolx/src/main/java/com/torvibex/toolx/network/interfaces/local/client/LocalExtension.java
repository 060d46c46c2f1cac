package com.torvibex.toolx.network.interfaces.local.client;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.network.Network;

/**
 *<orbit.struct orbit.kind="class" orbit.model="local" orbit.protection="public">
 * @struct.title Local Extension
 * @struct.signature LocalExtension
 * @struct.description Local extension to the tool network API, to access
 * services hosted in the local container.
 *</orbit.struct>
 */
public final class LocalExtension
implements
Extension
{
	/**
	 *<orbit.method orbit.type="constructor">
	 * @method.title Constructor
	 * @method.signature LocalExtension()
	 * @method.description Default constructor
	 *</orbit.method>
	 */
	public LocalExtension()
	{
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Get description
	 * @method.signature String getDescription()
	 * @method.description Get the description
	 * @method.return description A description of this extension
	 *</orbit.method>
	 */
	public final String getDescription()
	{
		return "Local extension to the tool network API";
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Register
	 * @method.signature void register()
	 * @method.description Register the extension in the current environment
	 * @method.throws Exception Could be thrown by inherited classes
	 *</orbit.method>
	 */
	public final void register() throws Exception
	{
		Network.addFactory(LocalFactory.class.getName());
	}

	/**
	 *<orbit.method orbit.type="get">
	 * @method.title Unregister
	 * @method.signature void unregister()
	 * @method.description Unregister the extension in the current environment
	 * @method.throws Exception Could be thrown by inherited classes
	 *</orbit.method>
	 */
	public final void unregister() throws Exception
	{
		Network.removeFactory(LocalFactory.class.getName());
	}
}
