package com.torvibex.tool.table;

/**
 * Opens and creates the tables of one kind, named e.g. "DBF:path" or "SQL:connection:table".
 * Implementations have a public no-argument constructor.
 */
public interface I_TableFactory {
    /** True when this factory handles the table name. */
    boolean accepts(String name);

    /** True when the table exists. */
    boolean exists(String name) throws Exception;

    /** Opens an existing table. */
    I_Table open(String name) throws Exception;

    /** Opens an existing table with the given columns. */
    I_Table open(String name, ColumnDefinition[] columns) throws Exception;

    /** Removes the table. */
    void drop(String name) throws Exception;

    /** Creates a table with the given columns. */
    I_Table create(String name, ColumnDefinition[] columns) throws Exception;
}
