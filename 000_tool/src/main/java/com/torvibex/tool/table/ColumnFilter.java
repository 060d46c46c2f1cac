package com.torvibex.tool.table;

/**
 * The columns a query returns, in the order given.
 */
public class ColumnFilter {
    private final String[] columnNames;

    /** A filter of the named columns. */
    public ColumnFilter(String[] columnNames) {
        this.columnNames = columnNames;
    }

    /** The number of columns. */
    public int getColumnNameCount() {
        return columnNames.length;
    }

    /** The name of column i (0-based). */
    public String getColumnName(int i) {
        return columnNames[i];
    }
}
