/*
 * Wraps a JDBC `ResultSet` together with the `DatabaseConnection` that produced it and the column
 * definitions describing its columns. Callers advance with `next` and then read the current row
 * through typed getters. The getters use JDBC's 1-based column indexes, while the definitions
 * array is 0-based. `getObject` and `getObjects` pick the getter from each definition's type code.
 * `close` hands the result set back to the connection and drops both references, so it belongs
 * after the last read.
 */
package com.torvibex.toolx.datatable.sql;

import com.torvibex.tool.Strings;
import com.torvibex.tool.connection.DatabaseConnection;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;

import java.sql.ResultSet;
import java.util.Date;

/**
 *  SQLQueryResult : represents the result of a SQL query
 */

final class SQLQueryResult implements I_QueryResult {

    private SQLTable           table;
    private ColumnDefinition[] definitions;
    private DatabaseConnection connection;
    private ResultSet          resultSet;


    SQLQueryResult (SQLTable table, ColumnDefinition[] definitions, DatabaseConnection connection, ResultSet resultSet) {
        this.table       = table;
        this.definitions = definitions;
        this.connection  = connection;
        this.resultSet   = resultSet;
    }


    // ==============================================================
    // I_QueryResult implementation
    // ==============================================================

    public final ColumnDefinition[] getColumnDefinitions () { return definitions; }


    /**
     * Delegates directly to the result set, so the first call moves onto the first row, and a
     * `false` return means no row is current.
     */
    @Override
    final public boolean next () throws Exception { return resultSet.next(); }


    @Override
    final public void close () throws Exception {
        // A null connection marks an already closed result, so calling close twice does nothing
        // the second time.
        if (connection == null) { return; }
        connection.closeQuery(resultSet, true);
        resultSet = null; connection = null;
    }


    final public byte getByte (int columnIndex) throws Exception {
        return resultSet.getByte(columnIndex);
    }

    final public short getShort (int columnIndex) throws Exception {
        return resultSet.getShort(columnIndex);
    }

    final public int getInt (int columnIndex) throws Exception {
        return resultSet.getInt(columnIndex);
    }

    final public long getLong (int columnIndex) throws Exception {
        return resultSet.getLong(columnIndex);
    }

    final public float getFloat (int columnIndex) throws Exception {
        return resultSet.getFloat(columnIndex);
    }

    final public double getDouble (int columnIndex) throws Exception {
        return resultSet.getDouble(columnIndex);
    }

    final public String getString (int columnIndex) throws Exception {
        // Strings are read through the connection instead of straight from the result set, then
        // passed through `Strings.rtrim` before being returned.
        return Strings.rtrim(connection.getString(resultSet, columnIndex));
    }

    final public Date getDate (int columnIndex) throws Exception {
        // The value returned is a `java.sql.Date`, which is a subclass of `java.util.Date`.
        return resultSet.getDate(columnIndex);
    }

    final public Date getDateTime (int columnIndex) throws Exception {
        // A `java.sql.Timestamp` keeps the time of day, unlike `getDate`.
        return resultSet.getTimestamp(columnIndex);
    }


    // Column types: 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double, 8 string, 9 date, 10 date-time
    @Override
    public final Object getObject (int columnIndex) throws Exception {
        // The definitions array is 0-based, so index `columnIndex - 1` is read. For example,
        // `getObject(2)` on a column of type 4 reads `definitions[1]` and returns an `Integer`.
        switch (definitions[columnIndex - 1].getType()) {
            case 2  : return new Byte(getByte(columnIndex));
            case 3  : return new Short(getShort(columnIndex));
            case 4  : return new Integer(getInt(columnIndex));
            case 5  : return new Long(getLong(columnIndex));
            case 6  : return new Float(getFloat(columnIndex));
            case 7  : return new Double(getDouble(columnIndex));
            case 8  : return getString(columnIndex);
            case 9  : return getDate(columnIndex);
            case 10 : return getDateTime(columnIndex);
        }
        // Any type code outside 2 to 10 yields null, not an exception.
        return null;
    }


    public final Object[] getObjects () throws Exception {
        Object[] objects = new Object[definitions.length];
        // For three definitions this calls `getObject(1)`, `getObject(2)` and `getObject(3)`,
        // filling `objects[0..2]` in column order.
        for (int i=0; i<definitions.length; i++) { objects[i] = getObject(i+1); }
        return objects;
    }

}
