/*
 * Exposes one sheet of an Excel workbook, read with the jxl library, as a read-only table. The
 * constructor opens the workbook, selects the sheet and creates one string column definition per
 * sheet column, named `Column1`, `Column2` and so on. `query` checks every row of the sheet
 * against the row filter and keeps the columns chosen by the column filter. It buffers the
 * matching rows into a `BufferedQueryResult` and can sort them afterwards. `close` releases the
 * workbook and clears the sheet, after which `query` throws.
 */
package com.torvibex.toolx.datatable.xls;

import com.torvibex.tool.message.Message;
import com.torvibex.tool.pattern.Pattern;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;

import java.io.File;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

/**
 *  Class that lets access the XLS file one-sheet as a table.
 */

public final class XLSTable implements I_Table {

    private String            filePath, sheetName;
    private Workbook          workbook;
    private Sheet             sheet;
    /**
     * Fixed at construction, with one entry per sheet column; column filters and row filters are
     * resolved against these names.
     */
    private ColumnDefinition[] columnDefinitions;



    public XLSTable (String filePath, String sheetName) throws Exception {
        this.filePath = filePath;
        this.sheetName = sheetName;
        this.workbook = Workbook.getWorkbook(new File(filePath));
        // Without a sheet name, the first sheet (index 0) is used.
        this.sheet = (sheetName == null) ? workbook.getSheet(0) : workbook.getSheet(sheetName);
        // The column count comes from the sheet itself. A sheet three columns wide gets `Column1`,
        // `Column2` and `Column3`.
        int n = sheet.getColumns();
        columnDefinitions = new ColumnDefinition[n];
        for (int i=0; i<n; i++) {
            // All columns are read as strings (type 8)
            columnDefinitions[i] = new ColumnDefinition("Column"+(i+1), 8);
        }
    }



    // ==============================================================
    // I_Table
    // ==============================================================

    public final String getTableName () { return filePath; }


    public final void removeAll () throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final void remove (RowFilter rowFilter) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final void insert (Object[] values) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final Object prepareInsert () throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final void insertPrepared (Object preparation, Object[] values) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final void closeInsertPreparation (Object preparation) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final Object[] insert2 (String[] columnNames, Object[] values, String[] nonNullableColumnNames) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final Object prepareInsert2 (String[] columnNames, String[] nonNullableColumnNames) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final Object[] insertPrepared2 (Object preparation, Object[] values) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final void closeInsertPreparation2 (Object preparation) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    public final void update (String[] colNames, Object[] values, RowFilter rowFilter) throws Exception {
        throw new RuntimeException("XLSTable : Not yet implemented");
    }


    @Override
    public final ColumnDefinition[] getColumnDefinitions () throws Exception { return columnDefinitions; }


    /**
     * Returns null when no column has that name, instead of throwing.
     */
    public final ColumnDefinition getColumnDefinition (String colName) throws Exception {
        int n = ColumnDefinition.indexOf(columnDefinitions, colName);
        if (n < 0) { return null; }
        return columnDefinitions[n];
    }




    /**
     * Maps the filter's column names to positions in `cds`. A null filter gives every position in
     * order, for example `[0, 1, 2]` for three columns. The filter `Column3, Column1` gives `[2,
     * 0]`. An unknown name throws, reporting `tableName` in the message.
     */
    private static int[] getColumnIndexes (ColumnFilter cf, ColumnDefinition[] cds, String tableName) {
        // Get all columns in case of no column filter
        if (cf == null) {
            int[] ret = new int[cds.length];
            for (int i=0; i<ret.length; i++) { ret[i] = i; }
            return ret;
        }
        // Get join of column filter and column definitions
        int[] ret = new int[cf.getColumnNameCount()];
        for (int i=0; i<ret.length; i++) {
            String columnName = cf.getColumnName(i);
            ret[i] = ColumnDefinition.indexOf(cds, columnName);
            if (ret[i] < 0) {
                throw new RuntimeException("XLSTable : Column '"+columnName
                    +"' not found in XLS sheet '"+tableName+"'");
            }
        }
        return ret;
    }




    /**
     * Returns one column position per restriction, in restriction order. The null return for a
     * missing row filter is what `matchesFilter` reads as "accept every row".
     */
    private static int[] getRestrictionIndexes (RowFilter rf, ColumnDefinition[] cds, String tableName) {
        if (rf == null) { return null; }
        int[] ret = new int[rf.getRestrictionCount()];
        for (int i=0; i<ret.length; i++) {
            String columnName = rf.getRestriction(i).getColumnName();
            ret[i] = ColumnDefinition.indexOf(cds, columnName);
            if (ret[i] < 0) {
                throw new RuntimeException("XLSTable : Column '"+columnName
                    +"' not found in XLS sheet '"+tableName+"'");
            }
        }
        return ret;
    }




    /**
     * Reads one cell per definition, so the row is always as wide as the sheet. jxl's `getCell`
     * takes the column first and the row second.
     */
    private Object[] readRow (int rowIndex, ColumnDefinition[] cds) {
        Object[] values = new Object[cds.length];
        for (int i=0; i<cds.length; i++) {
            Cell cell = sheet.getCell(i, rowIndex);
            // Every value is the cell's text content, which is why all columns are defined as
            // strings.
            values[i] = (cell == null) ? "" : cell.getContents();
        }
        return values;
    }




    /**
     * A row passes only if every restriction is satisfied. A restriction is satisfied when its
     * column value matches any one of its allowed values.
     */
    private static boolean matchesFilter (Object[] values, RowFilter rf, int[] restrictionIndexes) throws Exception {
        if (restrictionIndexes == null) { return true; }
        for (int i=0; i<rf.getRestrictionCount(); i++) {
            Object value = values[restrictionIndexes[i]];
            boolean okRestriction = false;
            Object[] allowedValues = rf.getRestriction(i).getAllowedValues();
            for (int j=0; j<allowedValues.length; j++) {
                Object allowedValue = allowedValues[j];
                // A string allowed value goes to `Pattern.matches` with the cell text first and
                // the allowed string second.
                if (allowedValue instanceof String) {
                    if (Pattern.matches((String)value, (String)allowedValue)) { okRestriction = true; break; }
                }
                else if (allowedValue.getClass() == value.getClass()) {
                    if (allowedValue.equals(value)) { okRestriction = true; break; }
                }
                else {
                    if (allowedValue.toString().equals(value.toString())) { okRestriction = true; break; }
                }
            }
            if (!okRestriction) { return false; }
        }
        return true;
    }




    @Override
    public final I_QueryResult query (int bufferIndex, ColumnFilter cf, RowFilter rf, int[] sortedColumns) throws Exception {
        // A closed table has a null sheet, so querying after `close` fails here.
        if (sheet == null) { throw new RuntimeException("XLSTable : This XLS file has been closed"); }
        ColumnDefinition[] definitions = getColumnDefinitions();
        int[] columnIndexes = getColumnIndexes(cf, definitions, filePath);
        int[] restrictionIndexes = getRestrictionIndexes(rf, definitions, filePath);
        ColumnDefinition[] qds = new ColumnDefinition[columnIndexes.length];
        // The result's definitions follow the column filter's order, for example `[Column3,
        // Column1]` for indexes `[2, 0]`.
        for (int i=0; i<columnIndexes.length; i++) { qds[i] = definitions[columnIndexes[i]]; }
        // Check all rows in the Excel sheet
        int nRows = sheet.getRows();
        Message.print("XLSTable", "Buffering query results");
        Message.print("XLSTable", "Checking all "+nRows+" rows");
        BufferedQueryResult qr = new BufferedQueryResult(qds, new RecordList());
        // Row 0 is scanned like every other row, so a header row is returned as data unless the
        // row filter excludes it.
        for (int i=0; i<nRows; i++) {
            // The full row is read even when fewer columns are selected, because restrictions may
            // test columns that are not in the output.
            Object[] row = readRow(i, definitions);
            if (matchesFilter(row, rf, restrictionIndexes)) {
                Object[] values = new Object[columnIndexes.length];
                for (int j=0; j<columnIndexes.length; j++) { values[j] = row[columnIndexes[j]]; }
                // The buffer index from the caller is passed through unchanged with each projected
                // record.
                qr.addRecord(values, bufferIndex);
                if (((i%1000) == 0)) { Message.print("XLSTable", "Checked row "+i); }
            }
        }
        Message.print("XLSTable", "Checked all "+nRows+" rows, found "+qr.getRecordList().size());
        // Sorting runs only after every matching row has been buffered.
        if (sortedColumns != null) { qr.getRecordList().sort(sortedColumns); }
        return qr;
    }


    public final boolean createIndex (String indexName, String[] columnNames) throws Exception {
        return false;
    }


    public final boolean dropIndex (String indexName) throws Exception {
        return false;
    }


    /**
     * A null workbook means the table is already closed, so repeated calls return at once. Errors
     * while closing are logged rather than rethrown, and both fields are cleared either way.
     */
    public final void close () throws Exception {
        if (workbook == null) { return; }
        try {
            workbook.close();
        }
        catch (Exception e) {
            Message.printError("XLSTable", e, "Error while closing workbook '"+filePath+"'");
        }
        workbook = null; sheet = null;
    }


}
