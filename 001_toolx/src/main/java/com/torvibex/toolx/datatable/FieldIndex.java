/*
 * Stores one column's values in a row-indexed array, tagged with the column's position in the
 * source table; reads and writes use plain array indexing.
 */
package com.torvibex.toolx.datatable;

public class FieldIndex {
    private int fieldIndex;
    private Object[] values;

    public FieldIndex(int fieldIndex, Object[] values) {
        this.fieldIndex = fieldIndex;
        this.values = values;
    }

    public int getFieldIndex() {
        return this.fieldIndex;
    }

    public int getRowCount() {
        return this.values.length;
    }

    public void setValue(int rowIndex, Object value) {
        this.values[rowIndex] = value;
    }

    public Object getValue(int rowIndex) {
        return this.values[rowIndex];
    }
}
