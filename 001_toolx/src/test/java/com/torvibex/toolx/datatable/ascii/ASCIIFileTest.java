/*
 * Tests ASCII text tables created, opened, filtered and appended through TableManager, and the
 * whole-file ASCIITableReader and ASCIITableWriter. Start.init runs once with no arguments before
 * any test, and each test writes its files into a fresh JUnit temporary directory.
 */
package com.torvibex.toolx.datatable.ascii;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;
import com.torvibex.tool.table.TableManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ASCII tables through TableManager, and the whole-table reader and writer. */
class ASCIIFileTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /**
     * Reads each row as the string of column 1, a bar and the object of column 2, then closes the
     * result, so only the first two columns are seen.
     */
    private static List<String> rows(I_QueryResult r) throws Exception {
        List<String> rows = new ArrayList<>();
        while (r.next()) {
            rows.add(r.getString(1) + "|" + r.getObject(2));
        }
        r.close();
        return rows;
    }

    @Test
    void createAppendAndQuery() throws Exception {
        String path = dir.resolve("towns.dat").toString();
        I_Table t = TableManager.create("ASCII:" + path, new ColumnDefinition[] {new ColumnDefinition("NAME", 8),
            new ColumnDefinition("POP", 4)});
        t.insert(new Object[] {"Bern", 140000});
        t.insert(new Object[] {"Basel", 170000});
        // insert2 matches the lower-case names to NAME and POP and takes the values in that given
        // order.
        t.insert2(new String[] {"pop", "name"}, new Object[] {55000, "Biel"}, null);
        // The created table skips its own header line.
        assertEquals(List.of("Basel|170000", "Bern|140000", "Biel|55000"), rows(t.query(0, null, null, new int[] {1})));
        // Bern matches exactly and Bi* as a pattern, so Basel drops out; sorting on POP puts 55000
        // before 140000, a numeric order, since as text 140000 would come first.
        assertEquals(List.of("55000|Biel", "140000|Bern"), rows(t.query(0, new ColumnFilter(new String[] {"POP", "NAME"}),
            new RowFilter(new RowFilterRestriction("NAME", new Object[] {"Bern", "Bi*"})), new int[] {1})));
        // Asking for a column the table lacks fails.
        assertThrows(RuntimeException.class, () -> t.query(0, new ColumnFilter(new String[] {"AREA"}), null, null));
        // Opened again, the header gives the columns, all strings.
        I_Table again = TableManager.open("ascii:" + path);
        // Reopened, POP shows a string type of width 100, not the type it was created with.
        assertEquals("POP (string,100)", again.getColumnDefinitions()[1].toString());
        // POP is now text, so the pattern 14* matches 140000 but not 170000 or 55000.
        assertEquals(List.of("Bern|140000"), rows(again.query(0, null,
            new RowFilter(new RowFilterRestriction("POP", new Object[] {"14*"})), null)));
    }

    @Test
    void guessesSeparatorAndQuotesOfCsv() throws Exception {
        Path csv = dir.resolve("prices.csv");
        // Quoted fields, semicolons and an empty line; the two rows sorted on column 2 (1.2 before
        // 3.5) show the separator was found, quotes dropped and the blank line skipped.
        Files.writeString(csv, "\"ITEM\";\"PRICE\"\n\"Tea\";\"3.5\"\n\n\"Milk\";\"1.2\"");
        assertEquals(List.of("Milk|1.2", "Tea|3.5"), rows(TableManager.open(csv.toString()).query(0, null, null, new int[] {2})));
    }

    @Test
    void writerAndReaderKeepEscapedText() throws Exception {
        String path = dir.resolve("all.txt").toString();
        // Each cell holds a character that needs escaping, or is empty, and must read back
        // unchanged.
        String[][] table = {{"a;b", "back\\slash"}, {"tab\there", "line\nbreak"}, {"", "x"}};
        ASCIITableWriter.writeFile(path, (byte) ';', table);
        assertArrayEquals(table, ASCIITableReader.readFile(path, (byte) ';'));
    }

    @Test
    void appendKeepsTheFileLineBreak() throws Exception {
        Path p = dir.resolve("unix.txt");
        // The file ends in a single LF, and the appended row must end the same way.
        Files.writeString(p, "NAME;POP\nBern;140000\n");
        TableManager.open(p.toString()).insert(new Object[] {"Biel", 55000});
        assertEquals("NAME;POP\nBern;140000\nBiel;55000\n", Files.readString(p));
    }

    @Test
    void readerDecodesTheGivenEncoding() throws Exception {
        Path p = dir.resolve("towns.txt");
        Files.writeString(p, "Zürich;Genève\n", StandardCharsets.UTF_8);
        assertArrayEquals(new String[][] {{"Zürich", "Genève"}},
            ASCIITableReader.readFile(p.toString(), (byte) ';', StandardCharsets.UTF_8));
    }
}
