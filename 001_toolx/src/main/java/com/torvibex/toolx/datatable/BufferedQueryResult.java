/*
 * Holds a query result fully in memory and lets callers walk it like a forward-only cursor. The
 * constructor places the cursor before the first row, each next() moves it one row on and reports
 * whether it landed on a row, and the typed getters read the row at the cursor with 1-based column
 * indexes by casting the stored object. addRecord appends rows through Operator with a limit
 * argument. close() drops the record list, so next(), the getters and printAllRecords throw a
 * NullPointerException afterwards.
 */
package com.torvibex.toolx.datatable;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.Operator;
import com.torvibex.tool.table.RecordList;

import java.util.Date;

public class BufferedQueryResult implements I_QueryResult {
    private ColumnDefinition[] columns;
    private RecordList records;
    /**
     * Index of the current row; -1 means before the first row, so the first next() moves it to 0.
     */
    private int cursor;

    public BufferedQueryResult(ColumnDefinition[] columns, RecordList records) {
        this.columns = columns;
        this.records = records;
        this.cursor = -1;
    }

    public ColumnDefinition[] getColumns() {
        return this.columns;
    }

    public RecordList getRecordList() {
        return this.records;
    }

    public void addRecord(Object[] record, int maxRm) {
        Operator.addRecord(this.records, record, maxRm);
    }

    public ColumnDefinition[] getColumnDefinitions() {
        return this.columns;
    }

    /**
     * The increment happens on every call, so past the end the cursor keeps climbing and next()
     * keeps returning false; with no records the first call tests 0 < 0 and returns false.
     */
    public boolean next() throws Exception {
        ++this.cursor;
        return this.cursor >= 0 && this.cursor < this.records.size();
    }

    public void close() throws Exception {
        this.records = null;
    }

    /**
     * Column 1 maps to row[0]. The cast does no conversion: a null cell fails on unboxing with a
     * NullPointerException, and a cell of another wrapper type, such as an Integer read with
     * getLong, throws ClassCastException.
     */
    public byte getByte(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Byte)row[columnIndex - 1];
    }

    public short getShort(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Short)row[columnIndex - 1];
    }

    public int getInt(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Integer)row[columnIndex - 1];
    }

    public long getLong(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Long)row[columnIndex - 1];
    }

    public float getFloat(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Float)row[columnIndex - 1];
    }

    public double getDouble(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Double)row[columnIndex - 1];
    }

    /**
     * Unlike the numeric getters, this one accepts any cell type by falling back to toString(),
     * and it passes a null cell through as null.
     */
    public String getString(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        Object value = row[columnIndex - 1];
        if (value instanceof String) {
            return (String)value;
        } else {
            return value == null ? null : value.toString();
        }
    }

    public Date getDate(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Date)row[columnIndex - 1];
    }

    /**
     * Reads the same cell the same way as getDate; both only cast to java.util.Date.
     */
    public Date getDateTime(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return (Date)row[columnIndex - 1];
    }

    public Object getObject(int columnIndex) throws Exception {
        Object[] row = this.records.get(this.cursor);
        return row[columnIndex - 1];
    }

    /**
     * Returns the row as RecordList hands it out; no copy is made here.
     */
    public Object[] getObjects() throws Exception {
        Object[] row = this.records.get(this.cursor);
        return row;
    }

    /**
     * Ignores the cursor and prints every row from 0, one message per row, as "index:[a,'b',c]"
     * with String cells in single quotes; a null cell prints as "null". A row at index 2 holding 5
     * and "x" prints 2:[5,'x'].
     */
    public void printAllRecords() {
        int n = this.records.size();

        for(int rowIndex = 0; rowIndex < n; ++rowIndex) {
            StringBuffer sb = new StringBuffer();
            sb.append(rowIndex);
            sb.append(":[");
            Object[] row = this.records.get(rowIndex);

            for(int columnIndex = 0; columnIndex < row.length; ++columnIndex) {
                if (columnIndex > 0) {
                    sb.append(',');
                }

                if (row[columnIndex] instanceof String) {
                    sb.append('\'');
                }

                sb.append(row[columnIndex]);
                if (row[columnIndex] instanceof String) {
                    sb.append('\'');
                }
            }

            sb.append(']');
            Message.print("BufferedQueryResult", sb.toString());
        }

    }
}
