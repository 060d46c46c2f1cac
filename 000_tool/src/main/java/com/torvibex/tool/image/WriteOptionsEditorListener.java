package com.torvibex.tool.image;

/**
 * Told when the user changes a property in a WriteOptionsEditor.
 */
public interface WriteOptionsEditorListener {
    /** A property of editor changed. */
    void propertyChanged(WriteOptionsEditor editor);
}
