/*
 * Plugs XLSX tables into the tool table API: register adds XLSXTableFactory to TableManager by its
 * class name, and unregister removes it by that same name.
 */
package com.torvibex.toolx.datatable.xlsx;

import com.torvibex.tool.extension.Extension;
import com.torvibex.tool.table.TableManager;

/**
 * Extension to add support for table that refer to XLSX files.
 */
public final class XLSXExtension implements Extension {
    @Override
    public final String getDescription() {
        return "XLSX extension to the tool table API";
    }

    @Override
    public final void register() throws Exception {
        TableManager.addFactory(XLSXTableFactory.class.getName());
    }

    @Override
    public final void unregister() throws Exception {
        TableManager.removeFactory(XLSXTableFactory.class.getName());
    }
}
