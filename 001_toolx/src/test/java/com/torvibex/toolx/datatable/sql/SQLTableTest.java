/*
 * Runs the same table operations against two SQL servers through TableManager, one parameterized
 * case per connection name and port. Start.init sets the URL, user and password of connections pg
 * and maria, which the table names SQL:pg:... and SQL:maria:... select, and a bulk insert size of
 * 2. Each case first checks that the port accepts a TCP connection and aborts, so it counts as
 * skipped, when none answers; it then creates, fills, queries and drops its own table.
 */
package com.torvibex.toolx.datatable.sql;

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

import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * SQL tables through TableManager against PostgreSQL (5432) and MariaDB (3306) on 127.0.0.1, database, user and
 * password "tvxtest" (set up by the CI script); skipped when a server is not reachable.
 */
class SQLTableTest {
    @BeforeAll
    static void init() {
        Start.init(new String[] {"-sqltable.insert.bulksize:2",
            "-connection.pg.url:jdbc:postgresql://127.0.0.1:5432/tvxtest", "-connection.pg.user:tvxtest",
            "-connection.pg.password:tvxtest", "-connection.maria.url:jdbc:mariadb://127.0.0.1:3306/tvxtest",
            "-connection.maria.user:tvxtest", "-connection.maria.password:tvxtest"});
    }

    /** Skips the test when no database server answers on the port. */
    private static void assumeServer(int port) {
        try (Socket s = new Socket()) {
            // A refused connection, or none within 2000 ms, aborts the test instead of failing it.
            s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
        } catch (Exception e) {
            Assumptions.abort("No database server on 127.0.0.1:" + port);
        }
    }

    private static List<String> rows(I_QueryResult r) throws Exception {
        List<String> rows = new ArrayList<>();
        while (r.next()) {
            StringJoiner sj = new StringJoiner("|");
            for (Object o : r.getObjects()) {
                // String.valueOf prints SQL nulls as null, and the date column prints as
                // 1990-05-01.
                sj.add(String.valueOf(o));
            }
            rows.add(sj.toString());
        }
        r.close();
        return rows;
    }

    @ParameterizedTest
    @CsvSource({"pg,5432", "maria,3306"})
    void createInsertQueryUpdateRemoveDrop(String connection, int port) throws Exception {
        assumeServer(port);
        String name = "SQL:" + connection + ":tvx_roads";
        I_Table t = TableManager.create(name, new ColumnDefinition[] {new ColumnDefinition("name", 8),
            new ColumnDefinition("lanes", 4), new ColumnDefinition("len", 7), new ColumnDefinition("opened", 9)});
        assertTrue(TableManager.exists(name));
        java.util.Date day = new SimpleDateFormat("yyyy-MM-dd").parse("1990-05-01");
        // The apostrophe in O'Hara Ring must reach the server intact, and the name is later a
        // filter value too.
        t.insert(new Object[] {"O'Hara Ring", 4, 12.5, day});
        Object h = t.prepareInsert();
        // Three inserts share one prepared handle, closed before the table closes; their lengths
        // are 1/4.0, 2/4.0 and 3/4.0, that is 0.25, 0.5 and 0.75.
        for (int i = 1; i <= 3; i++) {
            t.insertPrepared(h, new Object[] {"Gasse " + i, 1, i / 4.0, null});
        }
        t.closeInsertPreparation(h);
        // insert2 leaves len and opened unset, and the prepared insert2 below leaves len unset.
        t.insert2(new String[] {"lanes", "name"}, new Object[] {2, "Alpweg"}, null);
        h = t.prepareInsert2(new String[] {"name", "lanes", "opened"}, null);
        t.insertPrepared2(h, new Object[] {"Bahnhofstr", 2, day});
        t.closeInsertPreparation2(h);
        t.close();

        t = TableManager.open(name);
        // The upper-case name OPENED finds the lower-case column, so the lookup ignores case.
        assertEquals(9, t.getColumnDefinition("OPENED").getType());
        ColumnFilter names = new ColumnFilter(new String[] {"name"});
        // Query kind 2 returns the row count: 1 + 3 + 1 + 1 = 6.
        assertEquals(List.of("6"), rows(t.query(2, names, null, null)));
        ColumnFilter cf = new ColumnFilter(new String[] {"name", "lanes"});
        // Lanes 2 or 4 matches three roads, sorted by name; the Gasse rows have 1 lane and drop
        // out.
        assertEquals(List.of("Alpweg|2", "Bahnhofstr|2", "O'Hara Ring|4"), rows(t.query(0, cf,
            new RowFilter(new RowFilterRestriction("lanes", new Object[] {2, 4})), new int[] {1})));
        // Gasse% is a LIKE pattern and the len restriction keeps 0.25 and 0.5, so Gasse 3 with
        // 0.75 drops out, showing that restrictions combine with AND.
        assertEquals(List.of("Gasse 1|1", "Gasse 2|1"), rows(t.query(0, cf,
            new RowFilter(new RowFilterRestriction("name", new Object[] {"Gasse%"}),
                new RowFilterRestriction("len", new Object[] {0.25, 0.5})), new int[] {1})));
        // Bahnhofstr has the same date but another name, so only O'Hara Ring matches both.
        assertEquals(List.of("O'Hara Ring|1990-05-01"), rows(t.query(0, new ColumnFilter(new String[] {"name", "opened"}),
            new RowFilter(new RowFilterRestriction("opened", new Object[] {day}),
                new RowFilterRestriction("name", new Object[] {"O'Hara Ring"})), null)));
        // Kind 1 gives each lanes value once, sorted: 1, 2, 4.
        assertEquals(List.of("1", "2", "4"), rows(t.query(1, new ColumnFilter(new String[] {"lanes"}), null, new int[] {1})));

        // Alpweg gets 3 lanes and the date; the check below finds it alone, since Bahnhofstr has
        // the date but 2 lanes.
        t.update(new String[] {"lanes", "opened"}, new Object[] {3, day}, new RowFilter(new RowFilterRestriction("name",
            new Object[] {"Alpweg"})));
        assertEquals(List.of("Alpweg|3"), rows(t.query(0, cf, new RowFilter(new RowFilterRestriction("opened",
            new Object[] {day}), new RowFilterRestriction("lanes", new Object[] {3})), null)));
        // Removing the 1-lane rows deletes the three Gasse rows, leaving 3 of 6.
        t.remove(new RowFilter(new RowFilterRestriction("lanes", new Object[] {1})));
        assertEquals(List.of("3"), rows(t.query(2, names, null, null)));
        // Both calls return true once the index is created and then dropped.
        assertTrue(t.createIndex("tvx_roads_name", new String[] {"name"}));
        assertTrue(t.dropIndex("tvx_roads_name"));
        // A text value in the integer lanes column fails the insert, through a table opened anew
        // by name.
        assertThrows(Exception.class, () -> TableManager.open(name).insert(new Object[] {"x", "not a number", 1.0, null}));
        // removeAll empties the table but keeps it, so the count is 0 before drop removes it.
        t.removeAll();
        assertEquals(List.of("0"), rows(t.query(2, names, null, null)));
        TableManager.drop(name);
        assertFalse(TableManager.exists(name));
    }

    @ParameterizedTest
    @CsvSource({"pg,5432", "maria,3306"})
    void aggregatesEachColumn(String connection, int port) throws Exception {
        assumeServer(port);
        String name = "SQL:" + connection + ":tvx_lanes";
        I_Table t = TableManager.create(name, new ColumnDefinition[] {new ColumnDefinition("name", 8),
            new ColumnDefinition("lanes", 4)});
        t.insert(new Object[] {"Ring", 4});
        t.insert(new Object[] {"Alpweg", 2});
        // Kind 2 counts both rows.
        assertEquals(List.of("2"), rows(t.query(2, null, null, null)));
        // Kind 4 gives the highest value of each column, Ring and 4; kind 3 below gives the
        // lowest, Alpweg and 2.
        assertEquals(List.of("Ring|4"), rows(t.query(4, null, null, null)));
        assertEquals(List.of("Alpweg|2"), rows(t.query(3, new ColumnFilter(new String[] {"name", "lanes"}), null, null)));
        t.close();
        TableManager.drop(name);
    }
}
