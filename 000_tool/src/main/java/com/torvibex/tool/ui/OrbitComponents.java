package com.torvibex.tool.ui;

import com.torvibex.tool.layout.ItemHolder;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import java.awt.LayoutManager;

/**
 * Factory of the Swing components used in the option editors.
 */
public final class OrbitComponents {
    private OrbitComponents() {
    }

    /** A panel with the layout. */
    public static JPanel createPanel(LayoutManager layout) {
        return new JPanel(layout);
    }

    /** A label with the text. */
    public static JLabel createLabel(String text) {
        return new JLabel(text);
    }

    /** A check box with the text. */
    public static JCheckBox createCheckBox(String text) {
        return new JCheckBox(text);
    }

    /** A radio button with the text, selected or not. */
    public static JRadioButton createRadioButton(String text, boolean selected) {
        return new JRadioButton(text, selected);
    }

    /** A combo box of the items. */
    public static JComboBox<ItemHolder> createComboBox(ItemHolder[] items) {
        return new JComboBox<>(items);
    }

    /** A horizontal slider from min to max. */
    public static JSlider createSlider(int min, int max) {
        return new JSlider(min, max);
    }
}
