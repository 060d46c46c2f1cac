/*
 * Tests DBF tables through TableManager, and checks their files directly with DBFFile. The create
 * helper writes the same three roads to roads.dbf under the given prefix and closes the table, so
 * each test reopens it, and a later create replaces the file. The rows helper joins all columns of
 * a row with bars, trimming strings because DBF stores text padded to the field width.
 */
package com.torvibex.toolx.datatable.dbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.start.Start;
import com.torvibex.tool.table.ColumnDefinition;
import com.torvibex.tool.table.ColumnFilter;
import com.torvibex.tool.table.I_QueryResult;
import com.torvibex.tool.table.I_Table;
import com.torvibex.tool.table.RowFilter;
import com.torvibex.tool.table.RowFilterRestriction;
import com.torvibex.tool.table.TableManager;
import com.torvibex.toolx.dbf.DBFFieldValue;
import com.torvibex.toolx.dbf.DBFFile;
import com.torvibex.toolx.dbf.DBFRecord;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DBF tables through TableManager. */
class DBFTableTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void init() {
        Start.init(new String[0]);
    }

    /**
     * ROAD_NAME_LONG is longer than the reopened table keeps, which gives it back as ROAD_NAME_L;
     * TOLL carries the format N5.2.
     */
    private static final ColumnDefinition[] COLUMNS = {new ColumnDefinition("ROAD_NAME_LONG", 8, 12),
        new ColumnDefinition("LANES", 4), new ColumnDefinition("LENGTH", 7), new ColumnDefinition("OPENED", 9),
        new ColumnDefinition("TOLL", 4, 0, "N5.2")};

    private String create(String prefix) throws Exception {
        String path = dir.resolve("roads.dbf").toString();
        I_Table t = TableManager.create(prefix + path, COLUMNS);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        t.insert(new Object[] {"Ringstraße", 4, 12.5, f.parse("1990-05-01"), 1.5});
        // Alpweg has no date and no toll; its toll reads back as 0.0.
        t.insert(new Object[] {"Alpweg", 2, 3.25, null, null});
        // insert2 fills only the named columns, matched without regard to case; Bahnhofstr's toll
        // and date stay unset, and its toll also reads 0.0.
        t.insert2(new String[] {"lanes", "ROAD_NAME_LONG", "length"}, new Object[] {2, "Bahnhofstr", 0.75}, null);
        t.close();
        return path;
    }

    private static List<String> rows(I_QueryResult r) throws Exception {
        List<String> rows = new ArrayList<>();
        while (r.next()) {
            StringJoiner sj = new StringJoiner("|");
            for (Object o : r.getObjects()) {
                sj.add(o instanceof String ? ((String) o).trim() : String.valueOf(o));
            }
            rows.add(sj.toString());
        }
        r.close();
        return rows;
    }

    @Test
    void createInsertAndQuery() throws Exception {
        String path = create("DBF:");
        assertTrue(TableManager.exists(path));
        // Alpweg's date blank (eight spaces), which reads as null.
        DBFFile f = new DBFFile(path);
        // Record 1 is Alpweg, the second record inserted, so records are numbered from zero.
        DBFRecord rec = f.readRecord(1);
        DBFFieldValue date = rec.getField(3).getFieldValue();
        // Field 3 is OPENED; its bytes in the record buffer are overwritten in place before the
        // record is written back.
        Arrays.fill(date.getBuffer(), date.getOffset(), date.getOffset() + date.getSize(), (byte) ' ');
        f.writeRecord(1, rec);
        I_Table t = TableManager.open(path);
        ColumnDefinition[] cd = t.getColumnDefinitions();
        // Reopened, TOLL reports type 7 like LENGTH although it was created with type 4.
        assertEquals("ROAD_NAME_L", cd[0].getName());
        assertEquals(8, cd[0].getType());
        assertEquals(7, cd[2].getType());
        assertEquals(9, cd[3].getType());
        assertEquals(7, cd[4].getType());
        ColumnFilter cf = new ColumnFilter(new String[] {"ROAD_NAME_LONG", "LANES", "TOLL"});
        RowFilter two = new RowFilter(new RowFilterRestriction("LANES", new Object[] {2}));
        // Sorted (buffered) and unsorted (read record by record) queries give the same rows.
        assertEquals(List.of("Alpweg|2|0.0", "Bahnhofstr|2|0.0"), rows(t.query(0, cf, two, new int[] {1})));
        // Without a sort column the rows still come out in insertion order, matching the sorted
        // result.
        assertEquals(List.of("Alpweg|2|0.0", "Bahnhofstr|2|0.0"), rows(t.query(0, cf, two, null)));
        // The string "4" matches the numeric LANES column.
        assertEquals(List.of("Ringstraße|4|1.5"), rows(t.query(0, cf,
            new RowFilter(new RowFilterRestriction("LANES", new Object[] {"4"})), null)));
        // Only Ringstraße matches the date; Alpweg's blanked date does not.
        assertEquals(List.of("Ringstraße|4|1.5"), rows(t.query(0, cf, new RowFilter(new RowFilterRestriction("OPENED",
            new Object[] {new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-01")})), null)));
        // Query kind 1 returns each LANES value once: the values 4, 2 and 2 give 2 and 4.
        assertEquals(List.of("2", "4"), rows(t.query(1, new ColumnFilter(new String[] {"LANES"}), null, new int[] {1})));
        t.close();
        // Once closed, the table refuses queries.
        assertThrows(RuntimeException.class, () -> t.query(0, null, null, null));
    }

    @Test
    void versionFollowsPrefixAndFloatingColumns() throws Exception {
        // DBF4: writes a version 4 file whose LENGTH field has type F; DBF3: writes version 3 with
        // type N.
        assertEquals(DBFFile.VERSION_4, new DBFFile(create("DBF4:")).getVersion());
        assertEquals('F', new DBFFile(dir.resolve("roads.dbf").toString()).getHeader().getFieldDescriptor(2).getType());
        assertEquals(DBFFile.VERSION_3, new DBFFile(create("DBF3:")).getVersion());
        assertEquals('N', new DBFFile(dir.resolve("roads.dbf").toString()).getHeader().getFieldDescriptor(2).getType());
        // drop deletes the file, so exists then reports false for the bare path.
        TableManager.drop("DBF:" + dir.resolve("roads.dbf"));
        assertFalse(TableManager.exists(dir.resolve("roads.dbf").toString()));
    }

    @Test
    void indexesPrefilterRowsAndBlockInserts() throws Exception {
        DBFTable t = (DBFTable) TableManager.open(create("DBF:"));
        // With an index on column 1 set, the Long filter value 2L still finds the two 2-lane
        // roads.
        t.setIndexes(new int[] {1});
        RowFilter two = new RowFilter(new RowFilterRestriction("LANES", new Object[] {2L}));
        assertEquals(List.of("Alpweg", "Bahnhofstr"),
            rows(t.query(0, new ColumnFilter(new String[] {"ROAD_NAME_LONG"}), two, null)));
        // While indexes are set, insert fails; clearing them with null lets it through.
        assertThrows(RuntimeException.class, () -> t.insert(new Object[5]));
        t.setIndexes(null);
        t.insert(new Object[5]);
        // An all-null row reads back as an empty name, 0 lanes, length 0.0, the date 1970-01-01 in
        // local time and toll 0.0, found by filtering LANES for 0.
        assertEquals(List.of("|0|0.0|" + new SimpleDateFormat("yyyyMMdd").parse("19700101") + "|0.0"), rows(t.query(0, null,
            new RowFilter(new RowFilterRestriction("LANES", new Object[] {0})), null)));
    }
}
