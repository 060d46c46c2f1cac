package com.torvibex.tool.table;

import java.util.Arrays;

/**
 * Adds query rows to a record list according to the query action.
 */
public final class Operator {
    private Operator() {
    }

    /**
     * Adds a row: action 0 appends it, action 1 (distinct) appends it unless an equal row is held already. Other
     * actions (count, min, max) are answered only by SQL tables and throw here.
     */
    public static void addRecord(RecordList records, Object[] record, int action) {
        switch (action) {
            case 0:
                records.add(record);
                break;
            case 1:
                for (int i = 0; i < records.size(); i++) {
                    if (Arrays.equals(records.get(i), record)) {
                        return;
                    }
                }
                records.add(record);
                break;
            default:
                throw new IllegalArgumentException("Operator : Query action " + action + " is not supported here");
        }
    }
}
