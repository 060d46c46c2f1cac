/*
 * Plugs the XLS table factory into the table API. `register` adds the factory to `TableManager`
 * and `unregister` removes it. Both calls pass the same string, `XLSTableFactory`'s fully
 * qualified class name, so an unregister matches the earlier register.
 */
package com.torvibex.toolx.datatable.xls;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.table.TableManager;

/**
 *  XLSExtension : This extension lets access tool.table API from XLS files.
 */

public final class XLSExtension implements Extension {

    // ==============================================================
    // Extension implementation
    // ==============================================================

    public final String getDescription () {
        return "XLS extension to the tool table API";
    }


    public final void register () throws Exception {
        TableManager.addFactory(XLSTableFactory.class.getName());
    }


    public final void unregister () throws Exception {
        TableManager.removeFactory(XLSTableFactory.class.getName());
    }

}
