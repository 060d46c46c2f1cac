package com.torvibex.toolx.datatable.ascii;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.table.TableManager;

/**
*	The <CODE>ASCIIExtension</CODE> class is used to register the ASCII
*	extension in the tool table API.
*/
public final class ASCIIExtension implements Extension
{
	public final String getDescription ()
	{
		return "ASCII extension to the tool table API";
	}

	/**
	 * Registers the factory by class name. unregister passes the same name, so the two calls must
	 * stay in step.
	 */
	public final void register () throws Exception
	{
		TableManager.addFactory(ASCIIFileFactory.class.getName());
	}

	public final void unregister () throws Exception
	{
		TableManager.removeFactory(ASCIIFileFactory.class.getName());
	}
}
