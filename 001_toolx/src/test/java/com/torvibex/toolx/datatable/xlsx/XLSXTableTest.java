/*
 * Builds .xlsx files with Apache POI and checks them through TableManager. The first sheet must
 * read back as rows of objects, with unset cells as null. A row added by insert must show up once
 * the table is reopened, with every earlier row widened to the new width by trailing nulls. The
 * second test opens the file with POI directly to check that an append lands after the last used
 * row, even when an earlier row index is missing.
 */
package com.torvibex.toolx.datatable.xlsx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.TableManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** XLSX tables (first sheet) through TableManager: read and append. */
class XLSXTableTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /**
     * Renders each row of a full query with Arrays.toString, so a row compares as text such as
     * "[stop, null, 2.5]".
     */
    private static List<String> rows(I_Table t) throws Exception {
        I_QueryResult r = t.query(0, null, null, null);
        List<String> rows = new ArrayList<>();
        while (r.next()) {
            rows.add(Arrays.toString(r.getObjects()));
        }
        return rows;
    }

    @Test
    void readsAndAppends() throws Exception {
        Path p = dir.resolve("log.xlsx");
        try (XSSFWorkbook w = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(p.toFile())) {
            Row r = w.createSheet("log").createRow(0);
            r.createCell(0).setCellValue("start");
            r.createCell(1).setCellValue(true);
            r.createCell(2).setCellValue(1.5);
            Row r2 = w.getSheetAt(0).createRow(1);
            r2.createCell(0).setCellValue("stop");
            // Cell 1 of this row is never created and must read back as null.
            r2.createCell(2).setCellValue(2.5);
            w.write(out);
        }
        I_Table t = TableManager.open(p.toString());
        assertEquals(List.of("[start, true, 1.5]", "[stop, null, 2.5]"), rows(t));
        // Four values against a three-column sheet: after reopening, the two older rows gain a
        // fourth null.
        t.insert(new Object[] {"again", null, 3.5, "late"});
        t.close();
        // Reopens by explicit "XLSX:" type to see what the closed table wrote to disk.
        t = TableManager.open("XLSX:" + p);
        assertEquals(List.of("[start, true, 1.5, null]", "[stop, null, 2.5, null]", "[again, null, 3.5, late]"), rows(t));
        // TableManager.create with the XLSX prefix must throw for this existing path.
        assertThrows(RuntimeException.class, () -> TableManager.create("XLSX:" + p, null));
    }

    @Test
    void appendsAfterAGapInTheRows() throws Exception {
        Path p = dir.resolve("gap.xlsx");
        try (XSSFWorkbook w = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(p.toFile())) {
            w.createSheet("log").createRow(0).createCell(0).setCellValue("start");
            // Row index 1 is never created, so the last used row is 2 and the append must go to
            // row 3, not fill the gap.
            w.getSheetAt(0).createRow(2).createCell(0).setCellValue("stop");
            w.write(out);
        }
        I_Table t = TableManager.open(p.toString());
        t.insert(new Object[] {"again"});
        t.close();
        // Reads the sheet with POI itself so that physical row indices are checked, not only the
        // order TableManager reports.
        try (XSSFWorkbook w = new XSSFWorkbook(new FileInputStream(p.toFile()))) {
            assertEquals("stop", w.getSheetAt(0).getRow(2).getCell(0).getStringCellValue());
            assertEquals("again", w.getSheetAt(0).getRow(3).getCell(0).getStringCellValue());
        }
    }
}
