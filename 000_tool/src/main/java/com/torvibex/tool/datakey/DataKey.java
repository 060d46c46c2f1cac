package com.torvibex.tool.datakey;

import java.util.ArrayList;

/**
 * A named value with an ordered list of child keys (a tree of settings). Child names are looked up
 * case-insensitively.
 */
public class DataKey {

    private final String name;
    private final String value;
    private DataKey parent;
    private final ArrayList<DataKey> children = new ArrayList<>();

    /** Creates a key; a null value is taken as "". */
    public DataKey(String name, String value) {
        this.name = name;
        this.value = (value == null) ? "" : value;
    }

    /** Returns the name. */
    public String getName() {
        return name;
    }

    /** Returns the value ("" when none). */
    public String getValue() {
        return value;
    }

    /** Returns the parent key, or null for a top key. */
    public DataKey getParent() {
        return parent;
    }

    /** Appends a child and returns it. */
    public DataKey addChild(DataKey child) {
        child.parent = this;
        children.add(child);
        return child;
    }

    /** Appends children. */
    public void addChildren(DataKey[] keys) {
        for (DataKey k : keys) addChild(k);
    }

    /** Returns the number of children. */
    public int getChildCount() {
        return children.size();
    }

    /** Returns the child at an index. */
    public DataKey getChildAt(int index) {
        return children.get(index);
    }

    /** Returns the first child with a name (case-insensitive), or null. */
    public DataKey getChild(String childName) {
        for (DataKey k : children) {
            if (k.name.equalsIgnoreCase(childName)) return k;
        }
        return null;
    }

    /** Returns all children with a name (case-insensitive), in order. */
    public DataKey[] getChildren(String childName) {
        ArrayList<DataKey> list = new ArrayList<>();
        for (DataKey k : children) {
            if (k.name.equalsIgnoreCase(childName)) list.add(k);
        }
        return list.toArray(new DataKey[0]);
    }

    /** Returns the value of a child, or the default when there is no such child. */
    public String getChildValue(String childName, String defaultValue) {
        DataKey k = getChild(childName);
        return (k == null) ? defaultValue : k.value;
    }

    /** Returns the value of a child as a double, or the default when there is no such child. */
    public double getChildDoubleValue(String childName, double defaultValue) {
        DataKey k = getChild(childName);
        return (k == null) ? defaultValue : Double.parseDouble(k.value.trim());
    }

    /** Returns the value of a child as an int, or the default when there is no such child. */
    public int getChildIntValue(String childName, int defaultValue) {
        DataKey k = getChild(childName);
        return (k == null) ? defaultValue : Integer.parseInt(k.value.trim());
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
