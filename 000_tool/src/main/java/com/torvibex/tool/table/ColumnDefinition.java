package com.torvibex.tool.table;

/**
 * Name, type code, length and optional DBF format (e.g. "N10.2") of a table column. Type codes: 1 unsupported,
 * 2 byte, 3 short, 4 int, 5 long, 6 float, 7 double, 8 string, 9 date, 10 date-time.
 */
public class ColumnDefinition {
    /** Length given by the two-argument constructor (e.g. the n of VARCHAR(n)). */
    public static final int DEFAULT_LENGTH = 255;

    private static final String[] TYPE_NAMES = {"unknown", "unsupported", "byte", "short", "int", "long", "float",
        "double", "string", "date", "datetime"};

    private final String name;
    private final int type;
    private final int length;
    private final String format;

    /** A column of the given type with the default length. */
    public ColumnDefinition(String name, int type) {
        this(name, type, DEFAULT_LENGTH, null);
    }

    /** A column of the given type and length. */
    public ColumnDefinition(String name, int type, int length) {
        this(name, type, length, null);
    }

    /** A column with a DBF format string such as "N10.2" or "C20" (null for none). */
    public ColumnDefinition(String name, int type, int length, String format) {
        this.name = name;
        this.type = type;
        this.length = length;
        this.format = format;
    }

    /** The column name. */
    public String getName() {
        return name;
    }

    /** The type code (1 to 10). */
    public int getType() {
        return type;
    }

    /** The length (characters for strings). */
    public int getLength() {
        return length;
    }

    /** The DBF format string, or null. */
    public String getFormat() {
        return format;
    }

    /** The type as a word, e.g. "string". */
    public String getTypeDescription() {
        return (type > 0 && type < TYPE_NAMES.length) ? TYPE_NAMES[type] : TYPE_NAMES[0] + "(" + type + ")";
    }

    /** Returns e.g. "NAME (string,20)". */
    @Override
    public String toString() {
        return name + " (" + getTypeDescription() + (type == 8 ? "," + length : "") + (format == null ? "" : "," + format) + ")";
    }

    /** The index of the column of that name (case ignored), or -1. */
    public static int indexOf(ColumnDefinition[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
