/*
 * Registers DBFTableFactory with TableManager by its class name, and unregister removes that same
 * name.
 */
package com.torvibex.toolx.datatable.dbf;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.table.TableManager;

public final class DBFExtension implements Extension
{
    public final String getDescription ()
    {
        return "DBF extension to the tool table API";
    }

    public final void register ()
        throws Exception
    {
        TableManager.addFactory (DBFTableFactory.class.getName ());
    }

    public final void unregister ()
        throws Exception
    {
        TableManager.removeFactory (DBFTableFactory.class.getName ());
    }
}
