package com.torvibex.tool;

import com.torvibex.tool.connection.DatabaseConnection;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

/**
 * SQL utilities.
 */
public final class SQLUtil {
    private SQLUtil() {
    }

    /**
     * Tell whether the table exists in the database (the name as given, in upper or in lower case).
     */
    public static boolean tableExists(DatabaseConnection connection, String tableName) throws Exception {
        Connection jdbc = connection.requestConnection();
        try {
            DatabaseMetaData metaData = jdbc.getMetaData();
            for (String name : new String[]{tableName, tableName.toUpperCase(), tableName.toLowerCase()}) {
                try (ResultSet rs = metaData.getTables(null, null, name, null)) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        } finally {
            connection.releaseConnection(jdbc, false);
        }
    }
}
