package com.torvibex.tool;

import com.torvibex.tool.layout.ItemHolder;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import java.awt.Dimension;

/**
 * Swing component utilities.
 */
public final class Components {
    private Components() {
    }

    /**
     * The index of the item holder whose object equals the value (as text, ignoring case when
     * asked); -1 when none.
     */
    public static int findItemHolder(DefaultComboBoxModel<?> model, boolean ignoreCase, Object value) {
        String text = String.valueOf(value);
        for (int i = 0; i < model.getSize(); i++) {
            Object item = model.getElementAt(i);
            if (item instanceof ItemHolder) {
                String object = String.valueOf(((ItemHolder) item).getObject());
                if (ignoreCase ? object.equalsIgnoreCase(text) : object.equals(text)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Set the preferred width, keeping the preferred height. */
    public static void setPreferredWidth(JComponent component, int width) {
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }
}
