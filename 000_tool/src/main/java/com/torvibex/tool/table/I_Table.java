package com.torvibex.tool.table;

/**
 * A table of rows and typed columns (a file or a database table).
 */
public interface I_Table {
    /** The table's name. */
    String getTableName() throws Exception;

    /** Removes every row. */
    void removeAll() throws Exception;

    /** Removes the rows the filter passes. */
    void remove(RowFilter filter) throws Exception;

    /** Inserts one row, a value per column in column order. */
    void insert(Object[] values) throws Exception;

    /** Prepares a series of {@link #insertPrepared} calls; returns the handle. */
    Object prepareInsert() throws Exception;

    /** Inserts one row through a handle from {@link #prepareInsert}. */
    void insertPrepared(Object handle, Object[] values) throws Exception;

    /** Ends a series of prepared inserts. */
    void closeInsertPreparation(Object handle) throws Exception;

    /** Inserts one row of the named columns; returns the generated keys asked for (or null). */
    Object[] insert2(String[] names, Object[] values, String[] autokeys) throws Exception;

    /** Prepares a series of {@link #insertPrepared2} calls for the named columns; returns the handle. */
    Object prepareInsert2(String[] names, String[] autokeys) throws Exception;

    /** Inserts one row through a handle from {@link #prepareInsert2}. */
    Object[] insertPrepared2(Object handle, Object[] values) throws Exception;

    /** Ends a series of {@link #insertPrepared2} calls. */
    void closeInsertPreparation2(Object handle) throws Exception;

    /** Sets the named columns of the rows the filter passes. */
    void update(String[] names, Object[] values, RowFilter filter) throws Exception;

    /** The columns of the table. */
    ColumnDefinition[] getColumnDefinitions() throws Exception;

    /** The named column, or null. */
    ColumnDefinition getColumnDefinition(String name) throws Exception;

    /**
     * Queries the table.
     *
     * @param action 0 plain, 1 distinct, 2 count, 3 min, 4 max
     * @param columns the columns to return, or null for all
     * @param rows the rows to return, or null for all
     * @param sort 1-based result columns to sort by, or null
     */
    I_QueryResult query(int action, ColumnFilter columns, RowFilter rows, int[] sort) throws Exception;

    /** Creates an index; false when the table has none. */
    boolean createIndex(String name, String[] columns) throws Exception;

    /** Drops an index; false when the table has none. */
    boolean dropIndex(String name) throws Exception;

    /** Closes the table. */
    void close() throws Exception;
}
