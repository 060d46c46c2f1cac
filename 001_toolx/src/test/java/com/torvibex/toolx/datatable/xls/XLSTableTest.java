/*
 * Writes a small .xls workbook with JXL and reads it back through TableManager. The test checks
 * that only the first sheet is read, and that the table is as wide as its widest row. It also
 * checks that column names match whatever their case, that a wildcard row filter and a sort index
 * pick and order rows, and that the table can't be created anew or queried once closed. rowCount
 * counts the rows of an unfiltered query.
 */
package com.torvibex.toolx.datatable.xls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;
import com.torvibex.tool.table.TableManager;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XLS tables (first sheet, read-only) through TableManager. */
class XLSTableTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        // Runs the program's start-up with no arguments once, before any test opens a table.
        Start.init(new String[0]);
    }

    @Test
    void readsFirstSheetWithFilterAndSort() throws Exception {
        File f = dir.resolve("stock.xls").toFile();
        WritableWorkbook w = Workbook.createWorkbook(f);
        WritableSheet s = w.createSheet("stock", 0);
        // There is no header row, so the columns are addressed by position names Column1, Column2
        // and Column3 in the query.
        String[][] cells = {{"Tea", "12"}, {"Milk", "7"}, {"Tin", "30"}};
        for (int r = 0; r < cells.length; r++) {
            s.addCell(new Label(0, r, cells[r][0]));
            s.addCell(new Number(1, r, Integer.parseInt(cells[r][1])));
        }
        // This single third-column cell on the Milk row makes the table three columns wide. The
        // row filter later drops that row, so Column3 reads empty for every row returned.
        s.addCell(new Label(2, 1, "fresh"));
        // The second sheet must stay invisible: the row count of 3 on the reopened file shows its
        // cell adds no row.
        w.createSheet("other", 1).addCell(new Label(0, 0, "not read"));
        w.write();
        w.close();

        I_Table t = TableManager.open(f.getPath());
        assertEquals(3, t.getColumnDefinitions().length);
        // Columns are asked for in a new order, with one name in lower case. The pattern "T*"
        // keeps Tea and Tin and drops Milk, giving "12|Tea|" and "30|Tin|".
        I_QueryResult r = t.query(0, new ColumnFilter(new String[] {"Column2", "column1", "Column3"}),
            new RowFilter(new RowFilterRestriction("Column1", new Object[] {"T*"})), new int[] {2});
        List<String> rows = new ArrayList<>();
        while (r.next()) {
            rows.add(r.getString(1) + "|" + r.getString(2) + "|" + r.getString(3));
        }
        assertEquals(List.of("12|Tea|", "30|Tin|"), rows);
        // The "XLS:" prefix opens the same file by explicit type rather than by its extension.
        assertEquals(3, rowCount(TableManager.open("XLS:" + f.getPath())));
        assertThrows(RuntimeException.class, () -> TableManager.create("XLS:" + f.getPath(), null));
        t.close();
        // Querying after close must throw, not return stale rows.
        assertThrows(RuntimeException.class, () -> t.query(0, null, null, null));
    }

    /**
     * Steps next() until it returns false on a query with no column filter, row filter or sort.
     */
    private static int rowCount(I_Table t) throws Exception {
        I_QueryResult r = t.query(0, null, null, null);
        int n = 0;
        while (r.next()) {
            n++;
        }
        return n;
    }
}
