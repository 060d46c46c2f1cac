/*
 * JUnit tests of rules the table classes depend on: ordering records by one-based columns, how the
 * add mode treats duplicates, matching a value against allowed values, and lookups of columns,
 * tables and shared connections by name.
 */
package com.torvibex.tool.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torvibex.tool.connection.ConnectionManager;
import com.torvibex.tool.start.Start;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Rules the table implementations rest on: sorting, query actions, row filter matching, lookups. */
class TableRulesTest {
    @Test
    void sortsByOneBasedColumnsWithTypedValuesAndNullsFirst() {
        RecordList l = new RecordList();
        Object[][] rows = {{"b", 100}, {"a", 9}, {"b", 20}, {null, 5}};
        for (Object[] r : rows) {
            // Mode 0 adds each of the four rows.
            Operator.addRecord(l, r, 0);
        }
        // The list still ends with four rows, so a second {"a", 9} added with mode 1 leaves no
        // extra row.
        Operator.addRecord(l, new Object[] {"a", 9}, 1);
        // Columns are one-based: sort by the first, then the second. Nulls come first, and "b:20"
        // before "b:100" shows the numbers compare as numbers, not text.
        l.sort(new int[] {1, 2});
        List<String> sorted = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) {
            sorted.add(l.get(i)[0] + ":" + l.get(i)[1]);
        }
        assertEquals(List.of("null:5", "a:9", "b:20", "b:100"), sorted);
        // Mode 2 for a new row is expected to throw.
        assertThrows(IllegalArgumentException.class, () -> Operator.addRecord(l, new Object[] {"c", 1}, 2));
    }

    @Test
    void allowedValuesMatchByPatternEqualityOrText() {
        // 12L matches the text "12"; 5L matches the Integer 5, but 5.0 does not.
        assertTrue(RowFilterRestriction.checkAllowedValues(12L, new Object[] {"x", "12"}));
        assertTrue(RowFilterRestriction.checkAllowedValues(5L, new Object[] {5}));
        assertFalse(RowFilterRestriction.checkAllowedValues(5.0, new Object[] {5}));
        // Null matches only a null entry, a non-null value never matches null, and an empty array
        // matches nothing.
        assertTrue(RowFilterRestriction.checkAllowedValues(null, new Object[] {"a", null}));
        assertFalse(RowFilterRestriction.checkAllowedValues(null, new Object[] {"a"}));
        assertFalse(RowFilterRestriction.checkAllowedValues("a", new Object[] {null}));
        assertFalse(RowFilterRestriction.checkAllowedValues("a", new Object[0]));
    }

    @Test
    void lookupsByName() {
        ColumnDefinition[] c = {new ColumnDefinition("ID", 4), new ColumnDefinition("Name", 8)};
        // Column names are found ignoring case; a miss gives -1.
        assertEquals(1, ColumnDefinition.indexOf(c, "NAME"));
        assertEquals(-1, ColumnDefinition.indexOf(c, "AREA"));
        assertEquals("Name (string,255)", c[1].toString());
        // A table locator with an unknown prefix is refused.
        assertThrows(IllegalArgumentException.class, () -> TableManager.open("NOSUCH:x"));
        // Start is initialised before the shared connection lookup; a name with no configured
        // connection must throw.
        Start.init(new String[0]);
        assertThrows(IllegalArgumentException.class, () -> ConnectionManager.openShared("unset"));
    }
}
