package com.torvibex.tool.image;

import java.util.Properties;
import javax.swing.JComponent;

/**
 * A Swing editor of the write properties of an image writer.
 */
public interface WriteOptionsEditor {
    /** The editor component. */
    JComponent getComponent();

    /** Shows these properties in the editor. */
    void setProperties(Properties properties);

    /** The properties as edited. */
    Properties getProperties();

    /** Enables or disables the editor's components. */
    void enabledComponents(boolean enabled);

    /** Sets the listener told of each change. */
    void addWriteOptionsEditorListener(WriteOptionsEditorListener listener);
}
