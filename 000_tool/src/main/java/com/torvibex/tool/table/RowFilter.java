package com.torvibex.tool.table;

/**
 * The rows a query returns: every restriction must pass (AND); within one restriction any allowed value is enough.
 */
public class RowFilter {
    private final RowFilterRestriction[] restrictions;

    /** A filter of the given restrictions. */
    public RowFilter(RowFilterRestriction... restrictions) {
        this.restrictions = restrictions;
    }

    /** The number of restrictions. */
    public int getRestrictionCount() {
        return restrictions.length;
    }

    /** Restriction i (0-based). */
    public RowFilterRestriction getRestriction(int i) {
        return restrictions[i];
    }
}
