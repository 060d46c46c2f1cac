/*
 * Exposes the first sheet of an XLSX workbook as an I_Table through Apache POI. The constructor
 * loads the file into an in-memory workbook, or starts an empty one when the file is absent. It
 * keeps the file path, the workbook and its first sheet as state shared by the other methods.
 * insert appends one row to the sheet and then rewrites the whole workbook to the file, while
 * query reads every row into a buffered result with generic column names. close releases the
 * workbook and clears both fields, so no other method may be called afterwards.
 */
package com.torvibex.toolx.datatable.xlsx;

import com.torvibex.tool.io.FileSystem;
import com.torvibex.tool.message.Message;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RecordList;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.toolx.datatable.BufferedQueryResult;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * This table stores data in an XLSX file.
 */
public final class XLSXTable implements I_Table {
    /** The operating system path of the XLSX file. */
    private String filePath;
    /** The XLSX workbook. */
    private XSSFWorkbook workbook;
    /** The XLSX sheet. */
    private XSSFSheet sheet;

    /**
     * XLSXTable linked with the specified file. If the specified file does not exist, an empty workbook is used.
     * @param filePath The operating system path of the file.
     * @throws Exception Exception if an issue occurs while opening the file.
     */
    public XLSXTable(final String filePath) throws Exception {
        // The path serves both as the table name and as the file that every insert writes the
        // whole workbook back to.
        this.filePath = filePath;

        // A missing file is not created here; it first appears on disk when insert writes the
        // workbook.
        if (FileSystem.exists(filePath)) {
            InputStream inputSream = FileSystem.openInputStream(filePath);
            // The finally block closes the input stream even when POI fails to parse the file, and
            // the exception then propagates out of the constructor.
            try {
                workbook = new XSSFWorkbook(inputSream);
            } finally {
                inputSream.close();
            }
        } else {
            workbook = new XSSFWorkbook();
        }
        // Only the first sheet is used; a workbook without sheets gets a new empty one, so sheet
        // is never null while the table is open.
        if(workbook.getNumberOfSheets() > 0) {
            sheet = workbook.getSheetAt(0);
        } else {
            sheet = workbook.createSheet();
        }
        // getPhysicalNumberOfRows counts only rows actually present, so gaps in the row indexes
        // are not counted.
        Message.print("XLSXTable", "Number of rows : "+sheet.getPhysicalNumberOfRows());
    }

    @Override
    public final String getTableName() {
        return filePath;
    }

    @Override
    public final void removeAll() throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final void remove(RowFilter filter) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final void insert(Object[] values) throws Exception {
        try {
            // The logged physical count differs from the index chosen below when the sheet has
            // gaps between rows.
            Message.print("XLSXTable", "Create row : "+sheet.getPhysicalNumberOfRows());
            // The new row index is one past the last used row index, e.g. rows 0..2 present gives
            // row 3, or 0 for an empty sheet, so gaps between rows never cause an overwrite.
            Row row = sheet.createRow(sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1);
            // Cells are numbered from column 0 in array order, so values[i] lands in column i.
            int cellCount = 0;
            // A cell is created for every value, but a null or any type other than String,
            // Boolean, Date or Double leaves that cell blank; for example, an Integer 5 is not
            // written.
            for(Object value : values) {
                Cell cell = row.createCell(cellCount++);
                if(value instanceof String) {
                    cell.setCellValue((String)value);
                } else if(value instanceof Boolean) {
                    cell.setCellValue((Boolean)value);
                } else if(value instanceof Date) {
                    cell.setCellValue((Date)value);
                } else if(value instanceof Double) {
                    cell.setCellValue((Double)value);
                }
            }
            // Each insert rewrites the full workbook to the file, so the cost of every call grows
            // with the size of the sheet.
            OutputStream outputStream = FileSystem.openOutputStream(filePath);
            try {
                workbook.write(outputStream);
            } finally {
                outputStream.close();
            }
        } catch (FileNotFoundException e) {
            Message.printError("XLSXTable", e, "Error while inserting");
            throw e;
        } catch (IOException e) {
            Message.printError("XLSXTable", e, "Error while inserting");
            throw e;
        }
    }

    @Override
    public final Object prepareInsert() throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final void insertPrepared(Object prepareInsert, Object[] values) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final void closeInsertPreparation(Object prepareInsert) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final Object[] insert2(String[] columnNames, Object[] values, String[] autokeys) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final Object prepareInsert2(String[] columnNames, String[] autokeys) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final Object[] insertPrepared2(Object prepareInsert, Object[] values) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final void closeInsertPreparation2(Object prepareInsert) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final void update(String[] columnNames, Object[] values, RowFilter filter) throws Exception {
        throw new RuntimeException("XLSXTable : Not yet implemented");
    }

    @Override
    public final ColumnDefinition[] getColumnDefinitions() throws Exception {
        // Not implemented.
        return null;
    }

    @Override
    public final ColumnDefinition getColumnDefinition(String columnName) throws Exception {
        // Not implemented.
        return null;
    }

    @Override
    public final I_QueryResult query(int resultMode, ColumnFilter columnFilter, RowFilter rowFilter, int[] outputColumns) throws Exception {
        // The column count comes from the widest row (its last cell's column index + 1); every
        // column gets a generic name Column1..ColumnN.
        int cellCount = 0;
        // This first pass over all rows only finds the column count, before any record is built.
        Iterator rowIter = sheet.rowIterator();
        while(rowIter.hasNext()) {
            Row row = (Row)rowIter.next();
            cellCount = Math.max(cellCount, row.getLastCellNum());
        }
        // When every row is empty, cellCount stays 0, so each row still yields a record, but with
        // an empty array.
        ColumnDefinition[] getColumnDefinitions = new ColumnDefinition[cellCount];
        for (int i = 0; i < cellCount; i++) {
            // The same 8 is passed with every generic name, whatever the cells hold.
            getColumnDefinitions[i] = new ColumnDefinition("Column"+(i+1), 8);
        }
        BufferedQueryResult records = new BufferedQueryResult(getColumnDefinitions, new RecordList());
        Message.print("XLSXTable", "Buffering query results with "+cellCount+" cells");
        // The second pass builds one record per physical row in sheet order. Rows absent from the
        // sheet produce no record, so record positions do not follow row indexes when there are
        // gaps.
        Iterator<Row> iterator = sheet.iterator();
        while (iterator.hasNext()) {
            Row currentRow = iterator.next();
            Iterator<Cell> cellIterator = currentRow.cellIterator();
            // Each cell goes in the slot of its column index; missing cells and cells that are not
            // string, numeric or boolean leave null in their slot.
            Object[] data = new Object[cellCount];
            while (cellIterator.hasNext()) {
                Cell currentCell = cellIterator.next();
                int cellIndex = currentCell.getColumnIndex();
                if (currentCell.getCellType() == CellType.STRING) {
                    data[cellIndex] = currentCell.getStringCellValue();
                }
                // Numeric cells come back as Double. POI stores a Date written by insert as a
                // numeric cell, so it also reads back as Double rather than Date.
                if (currentCell.getCellType() == CellType.NUMERIC) {
                    data[cellIndex] = currentCell.getNumericCellValue();
                }
                if(currentCell.getCellType() == CellType.BOOLEAN) {
                    data[cellIndex] = currentCell.getBooleanCellValue();
                }
            }
            Message.print("XLSXTable", "Add record");
            // resultMode is passed unchanged to the buffered result with each record.
            records.addRecord(data, resultMode);
        }
        return records;
    }

    @Override
    public final boolean createIndex(String name, String[] columnNames) throws Exception {
        return false;
    }

    @Override
    public final boolean dropIndex(String name) throws Exception {
        return false;
    }

    @Override
    public final void close() throws Exception {
        // Returning early on a null workbook makes repeated close calls harmless.
        if(workbook == null) {
            return;
        }
        // A failure while closing is logged, not thrown, so the fields below are cleared in every
        // case.
        try {
            workbook.close();
        } catch (Exception ex) {
            Message.printError("XLSXTable", ex, "Error while closing workbook '"+filePath+"'");
        }
        // Clearing both references marks the table as closed for the null check above.
        workbook = null;
        sheet = null;
    }
}
