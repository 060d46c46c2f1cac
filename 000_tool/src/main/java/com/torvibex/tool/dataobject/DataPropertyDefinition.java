package com.torvibex.tool.dataobject;

/**
 * Declares one property of a data object: its name, a short name used on the wire, the type name of its value
 * (a primitive name such as "int", "java.lang.String", or the class name of a data object) and whether the
 * value is an array of that type.
 */
public final class DataPropertyDefinition {

    private final String name;
    private final String shortName;
    private final String typeName;
    private final boolean array;

    /**
     * Creates a property definition.
     */
    public DataPropertyDefinition(String name, String shortName, String typeName, boolean array) {
        this.name = name;
        this.shortName = shortName;
        this.typeName = typeName;
        this.array = array;
    }

    /** Returns the property name. */
    public String getName() {
        return name;
    }

    /** Returns the short name, used to identify the property in binary streams. */
    public String getShortName() {
        return shortName;
    }

    /** Returns the type name of the value (of each element for an array). */
    public String getTypeName() {
        return typeName;
    }

    /** Returns true if the value is an array. */
    public boolean isArray() {
        return array;
    }

    @Override
    public String toString() {
        return name + " (" + typeName + (array ? "[]" : "") + ")";
    }
}
