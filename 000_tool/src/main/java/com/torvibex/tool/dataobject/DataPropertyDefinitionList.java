package com.torvibex.tool.dataobject;

import java.util.ArrayList;

/**
 * The ordered list of property definitions of a data object class, optionally following the definitions of a
 * base list (for a class that extends another data object class).
 */
public final class DataPropertyDefinitionList {

    private final DataPropertyDefinition[] definitions;
    private final DataPropertyDefinition[] obsolete;

    /**
     * Creates a list.
     *
     * @param version the version of the object layout (for the declaring class; not sent)
     * @param definitions the properties declared by the class
     * @param base the list of the base class, whose properties come first, or null
     * @param obsolete definitions no longer used that a reader still accepts and ignores, or null
     */
    public DataPropertyDefinitionList(int version, DataPropertyDefinition[] definitions,
            DataPropertyDefinitionList base, DataPropertyDefinition[] obsolete) {
        ArrayList<DataPropertyDefinition> all = new ArrayList<>();
        if (base != null) {
            for (DataPropertyDefinition d : base.definitions) all.add(d);
        }
        for (DataPropertyDefinition d : definitions) all.add(d);
        this.definitions = all.toArray(new DataPropertyDefinition[0]);
        this.obsolete = (obsolete == null) ? new DataPropertyDefinition[0] : obsolete;
    }

    /** Returns the number of properties. */
    public int getCount() {
        return definitions.length;
    }

    /** Returns the property at an index. */
    public DataPropertyDefinition get(int index) {
        return definitions[index];
    }

    /**
     * Finds a definition by name or short name (case-insensitive); returns null if none matches. An obsolete
     * definition is returned too, so that a reader can skip its value.
     */
    public DataPropertyDefinition find(String name) {
        for (DataPropertyDefinition d : definitions) {
            if (d.getName().equalsIgnoreCase(name) || d.getShortName().equalsIgnoreCase(name)) return d;
        }
        for (DataPropertyDefinition d : obsolete) {
            if (d.getName().equalsIgnoreCase(name) || d.getShortName().equalsIgnoreCase(name)) return d;
        }
        return null;
    }

    /** Returns true if the definition is one of the obsolete ones. */
    public boolean isObsolete(DataPropertyDefinition definition) {
        for (DataPropertyDefinition d : obsolete) {
            if (d == definition) return true;
        }
        return false;
    }
}
