package com.torvibex.tool.connection;

/**
 * A database column: name, java.sql.Types code and the database's type name.
 */
public class Column {
    private final String name;
    private final int sqlType;
    private final String typeName;

    /** A column of the given java.sql.Types code and type name. */
    public Column(String name, int sqlType, String typeName) {
        this.name = name;
        this.sqlType = sqlType;
        this.typeName = typeName;
    }

    /** The column name. */
    public String getName() {
        return name;
    }

    /** The java.sql.Types code. */
    public int getSqlType() {
        return sqlType;
    }

    @Override
    public String toString() {
        return name + " (" + typeName + ")";
    }
}
