package com.torvibex.tool.layout;

/**
 * A list item: an object shown by its label.
 */
public final class ItemHolder {
    private final Object object;
    private final String label;

    /** Hold the object, shown as the label. */
    public ItemHolder(Object object, String label) {
        this.object = object;
        this.label = label;
    }

    /** The object held. */
    public Object getObject() {
        return object;
    }

    /** The label. */
    @Override
    public String toString() {
        return label;
    }
}
