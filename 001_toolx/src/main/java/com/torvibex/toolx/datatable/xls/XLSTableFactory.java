package com.torvibex.toolx.datatable.xls;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;

import java.io.File;

/**
 * An XLSTableFactory is a factory that lets access XLS files sheet
 * as a table.
 *
 * Table names either start with the prefix 'XLS:' or end with '.xls'
 *
 * Syntax : 'XLS:<filePath>' or '<filePath>.xls'
 */

public class XLSTableFactory implements I_TableFactory {

    public final static String PREFIX = "XLS:";

    // ****************************************************************
    // Static
    // ****************************************************************

    private static String toFilePath (String tableName) {
        // The prefix test ignores case. 'xls:data.xls' gives 'data.xls', 'Report.XLS' is returned
        // whole, and 'data.csv' gives null.
        String tn = tableName.toUpperCase();
        if (tn.startsWith(PREFIX)) { return tableName.substring(4); }
        if (tn.endsWith(".XLS")) { return tableName; }
        return null;
    }

    // ****************************************************************
    // I_TableFactory
    // ****************************************************************

    public boolean accepts(String tableName) {
        // Accepts exactly the names that toFilePath can map to a path.
        String filePath = toFilePath(tableName);
        if (filePath != null) { return true; }
        return false;
    }

    /**
     * Expects a name already accepted. A rejected name maps to null, and the File constructor then
     * throws NullPointerException.
     */
    public boolean exists(String tableName) throws Exception {
        tableName = toFilePath(tableName);
        return (new File(tableName)).exists();
    }

    /**
     * Always opens the first sheet. NoClassDefFoundError is an Error, not an Exception, so it is
     * rewrapped for callers that only catch Exception.
     */
    public I_Table open(String tableName) throws Exception {
        try {
            I_Table table;
            tableName = toFilePath(tableName);
            table = new XLSTable(tableName, null);
            return table;
        }
        catch (NoClassDefFoundError e) {
            throw new RuntimeException("XLSTableFactory : Class error while loading XLS table", e);
        }
    }

    /**
     * The given column definitions are ignored.
     */
    public I_Table open(String tableName, ColumnDefinition[] columns) throws Exception {
        return open(tableName);
    }

    /**
     * File.delete only returns false on failure, so an error is raised when the file still
     * remains afterwards.
     */
    public void drop(String tableName) throws Exception {
        tableName = toFilePath(tableName);
        File file = new File(tableName);
        if (!file.delete() && file.exists()) {
            throw new RuntimeException("XLSTableFactory : Could not delete XLS file " + tableName);
        }
    }

    public I_Table create(String tableName, ColumnDefinition[] columns) throws Exception {
        throw new RuntimeException("XLSTableFactory : Creating XLS files is not possible");
    }
}
