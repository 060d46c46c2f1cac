/*
 * Resolves table names of the form `SQL:<connection>:<table>`. `accepts` checks the prefix
 * case-insensitively. Every other operation strips the first four characters, splits the remainder
 * at its first colon and opens a shared connection by that connection name. It then hands the
 * table name to `SQLUtil` or `SQLTable`. `create` always drops any existing table first, and both
 * `open` variants ignore any supplied column definitions.
 */
package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.SQLUtil;
import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.I_TableFactory;

/**
 *  SQLTableFactory: factory that lets access to SQL tables.
 *
 *  All table names must start with the prefix 'SQL:'
 *
 *  Syntax : 'SQL:<connectionName>:<tableName>
 */

public final class SQLTableFactory implements I_TableFactory {

    /**
     * Four characters long, which is why the other methods strip exactly four characters with
     * `substring(4)`.
     */
    public final static String PREFIX = "SQL:";



    /**
     * Splits only at the first colon, so the table part may itself contain colons. For example,
     * `main:dbo.users` becomes `["main", "dbo.users"]`. A name with no colon throws.
     */
    private static String[] splitTableName (String tableName) {
        int n = tableName.indexOf(':');
        if (n < 0) {
            throw new RuntimeException("SQLTableFactory : Table name '"
                +tableName+"' should comply to 'connectionName:tableName' syntax");
        }
        String connectionName = tableName.substring(0, n);
        tableName = tableName.substring(n+1);
        return new String[]{connectionName, tableName};
    }



    public final boolean accepts (String tableName) {
        // Upper-casing makes `sql:` and `Sql:` match as well as `SQL:`.
        return (tableName.toUpperCase().startsWith(PREFIX));
    }


    public final boolean exists (String tableName) throws Exception {
        // Assumes the name was already accepted, since the first four characters are removed
        // without checking that they are the prefix.
        tableName = tableName.substring(4);
        String[] names = splitTableName(tableName);
        DatabaseConnection connection = ConnectionManager.openShared(names[0]);
        return SQLUtil.tableExists(connection, names[1]);
    }


    public final I_Table open (String tableName) throws Exception {
        tableName = tableName.substring(4);
        String[] names = splitTableName(tableName);
        DatabaseConnection connection = ConnectionManager.openShared(names[0]);
        return new SQLTable(connection, false, names[1]);
    }


    /**
     * The column definitions are ignored; the table is opened exactly as the one-argument form
     * would open it.
     */
    public final I_Table open (String tableName, ColumnDefinition[] columns) throws Exception {
        return open(tableName);
    }


    public final void drop (String tableName) throws Exception {
        tableName = tableName.substring(4);
        String[] names = splitTableName(tableName);
        DatabaseConnection connection = ConnectionManager.openShared(names[0]);
        SQLTable.dropSQLTable(connection, names[1]);
    }


    public final I_Table create (String tableName, ColumnDefinition[] columns) throws Exception {
        tableName = tableName.substring(4);
        String[] names = splitTableName(tableName);
        DatabaseConnection connection = ConnectionManager.openShared(names[0]);
        // Drop any existing table before creating it
        SQLTable.dropSQLTable(connection, names[1]);
        // The new table is built from the supplied column definitions, on the same shared
        // connection that was used for the drop.
        return SQLTable.createSQLTable(connection, false, names[1], columns);
    }

}
