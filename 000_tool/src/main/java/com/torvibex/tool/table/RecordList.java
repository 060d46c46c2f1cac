package com.torvibex.tool.table;

import java.util.ArrayList;
import java.util.Comparator;

/**
 * Rows (Object arrays) held in memory.
 */
public class RecordList {
    private final ArrayList<Object[]> records = new ArrayList<>();

    /** Appends a row. */
    public void add(Object[] record) {
        records.add(record);
    }

    /** Row i (0-based). */
    public Object[] get(int i) {
        return records.get(i);
    }

    /** The number of rows. */
    public int size() {
        return records.size();
    }

    /**
     * Sorts the rows, ascending, by the given 1-based columns (the first decides, the next break ties). Nulls come
     * first; values of different classes compare by their text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void sort(int[] columns) {
        Comparator<Object[]> c = (a, b) -> {
            for (int column : columns) {
                Object x = a[column - 1];
                Object y = b[column - 1];
                int r;
                if (x == null || y == null) {
                    r = (x == null ? 0 : 1) - (y == null ? 0 : 1);
                } else if (x.getClass() == y.getClass() && x instanceof Comparable) {
                    r = ((Comparable) x).compareTo(y);
                } else {
                    r = x.toString().compareTo(y.toString());
                }
                if (r != 0) {
                    return r;
                }
            }
            return 0;
        };
        records.sort(c);
    }
}
