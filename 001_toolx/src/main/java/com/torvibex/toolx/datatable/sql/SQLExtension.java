/*
 * Plugs the SQL table factory into the table API. `register` adds the factory to `TableManager`
 * and `unregister` removes it. Both calls pass the same string, `SQLTableFactory`'s fully
 * qualified class name, so an unregister matches the earlier register.
 */
package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.table.TableManager;

/**
 *  SQLExtension : tool.table API extension to access SQL (and JDBC) databases
 */

public final class SQLExtension implements Extension {

    // ==============================================================
    // Extension implementation
    // ==============================================================

    public final String getDescription () {
        return "SQL extension to the tool table API";
    }


    public final void register () throws Exception {
        TableManager.addFactory(SQLTableFactory.class.getName());
    }

    public final void unregister () throws Exception {
        TableManager.removeFactory(SQLTableFactory.class.getName());
    }

}
