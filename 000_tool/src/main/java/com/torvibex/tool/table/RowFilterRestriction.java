package com.torvibex.tool.table;

import com.torvibex.tool.pattern.Pattern;

/**
 * One condition of a row filter: the column's value must be one of the allowed values. A String allowed value
 * is a pattern matched against the value's text.
 */
public class RowFilterRestriction {
    private final String columnName;
    private final Object[] allowedValues;

    /** A restriction of the column to the allowed values. */
    public RowFilterRestriction(String columnName, Object[] allowedValues) {
        this.columnName = columnName;
        this.allowedValues = allowedValues;
    }

    /** The column name. */
    public String getColumnName() {
        return columnName;
    }

    /** The allowed values. */
    public Object[] getAllowedValues() {
        return allowedValues;
    }

    /**
     * True when the value passes one of the allowed values: a String is a pattern matched against the value's
     * text; other values match an equal value of the same class, or one with the same text. A null value matches
     * only a null allowed value.
     */
    public static boolean checkAllowedValues(Object value, Object[] allowedValues) {
        for (Object allowed : allowedValues) {
            if (value == null || allowed == null) {
                if (value == allowed) {
                    return true;
                }
            } else if (allowed instanceof String) {
                if (Pattern.matches(value.toString(), (String) allowed)) {
                    return true;
                }
            } else if (allowed.getClass() == value.getClass() ? allowed.equals(value)
                    : allowed.toString().equals(value.toString())) {
                return true;
            }
        }
        return false;
    }
}
