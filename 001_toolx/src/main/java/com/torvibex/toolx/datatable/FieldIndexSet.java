/*
 * Caches the values of chosen table columns so rows can be tested against a row filter without
 * querying the table again. The constructor reads those columns in one query and fills one
 * FieldIndex per column, row by row; isRejected then takes each filtered column's cached value for
 * a row and checks it against the filter's allowed values.
 */
package com.torvibex.toolx.datatable;

import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;

public class FieldIndexSet {
    private FieldIndex[] fieldIndexes;

    /**
     * rowCount must be at least the number of rows the query returns, or setValue runs past the
     * array; unused slots stay null.
     */
    public FieldIndexSet(I_Table inputTable, int rowCount, int[] indexedCol) throws Exception {
        int m = indexedCol.length;
        this.fieldIndexes = new FieldIndex[m];

        for(int i = 0; i < m; ++i) {
            this.fieldIndexes[i] = new FieldIndex(indexedCol[i], new Object[rowCount]);
        }

        ColumnDefinition[] colDef = inputTable.getColumnDefinitions();
        String[] colsToRead = new String[m];

        for(int i = 0; i < m; ++i) {
            colsToRead[i] = colDef[indexedCol[i]].getName();
        }

        // Column names are taken from the definitions by position, so each entry of indexedCol
        // must be a valid 0-based index into colDef.
        I_QueryResult qr = inputTable.query(0, new ColumnFilter(colsToRead), null, null);

        for(int rowIndex = 0; qr.next(); ++rowIndex) {
            for(int i = 0; i < m; ++i) {
                // Result columns come back in colsToRead order, so result column i + 1 belongs to
                // fieldIndexes[i].
                Object value = qr.getObject(i + 1);
                this.fieldIndexes[i].setValue(rowIndex, value);
            }
        }

        qr.close();
    }

    /**
     * The l-th entry of indexedCol is paired with the filter's l-th restriction. A column with no
     * cached FieldIndex is skipped rather than rejected, and the method returns true at the first
     * cached column whose value fails the allowed-values check.
     */
    public boolean isRejected(int rowIndex, RowFilter rowFilter, int[] indexedCol) {
        int m = indexedCol.length;

        for(int l = 0; l < m; ++l) {
            int colIndex = indexedCol[l];
            FieldIndex fieldIndex = null;
            int k = 0;

            for(int nfi = this.fieldIndexes.length; k < nfi; ++k) {
                if (this.fieldIndexes[k].getFieldIndex() == colIndex) {
                    fieldIndex = this.fieldIndexes[k];
                    break;
                }
            }

            if (fieldIndex != null) {
                Object[] values = rowFilter.getRestriction(l).getAllowedValues();
                Object value = fieldIndex.getValue(rowIndex);
                if (!RowFilterRestriction.checkAllowedValues(value, values)) {
                    return true;
                }
            }
        }

        return false;
    }
}
