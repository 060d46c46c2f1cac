package com.torvibex.tool.table;

import java.util.Date;

/**
 * The rows of a table query, read with a cursor. Column indexes are 1-based.
 */
public interface I_QueryResult {
    /** The columns of the result. */
    ColumnDefinition[] getColumnDefinitions();

    /** Moves to the next row; false when there is none. */
    boolean next() throws Exception;

    /** Releases the result. */
    void close() throws Exception;

    /** Value of a byte column. */
    byte getByte(int columnIndex) throws Exception;

    /** Value of a short column. */
    short getShort(int columnIndex) throws Exception;

    /** Value of an int column. */
    int getInt(int columnIndex) throws Exception;

    /** Value of a long column. */
    long getLong(int columnIndex) throws Exception;

    /** Value of a float column. */
    float getFloat(int columnIndex) throws Exception;

    /** Value of a double column. */
    double getDouble(int columnIndex) throws Exception;

    /** Value of a column as text. */
    String getString(int columnIndex) throws Exception;

    /** Value of a date column. */
    Date getDate(int columnIndex) throws Exception;

    /** Value of a date-time column. */
    Date getDateTime(int columnIndex) throws Exception;

    /** Value of a column as an object. */
    Object getObject(int columnIndex) throws Exception;

    /** All values of the row. */
    Object[] getObjects() throws Exception;
}
