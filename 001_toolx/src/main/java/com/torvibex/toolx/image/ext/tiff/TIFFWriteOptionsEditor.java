/*
 * Builds a Swing panel for TIFF write options and converts its state to and from a Properties set
 * with the keys "type", "pixelsize", "compression", "tiled" and "multiresolution". The compression
 * list depends on the chosen pixel format: 1 bit offers none, G4, LZW and PACKBITS; 8 bit offers
 * none, LZW and PACKBITS; anything else offers none and JPEG. Selecting a format radio button
 * rebuilds that list and notifies the single registered listener. The updating flag makes
 * actionPerformed ignore events while the code itself is changing the widgets. The widgets are
 * created lazily by getComponent or setProperties, so the other methods need one of those to have
 * run first.
 */
package com.torvibex.toolx.image.ext.tiff;

import com.torvibex.tool.Components;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Each radio button reports to this object as its ActionListener; the check box and combo box have
 * none, so changing them notifies no one.
 */
public class TIFFWriteOptionsEditor implements WriteOptionsEditor, ActionListener {
    private JRadioButton monochromeButton;
    private JRadioButton grayscaleButton;
    private JRadioButton truecolorButton;
    private JComboBox<ItemHolder> compressionComboBox;
    private JRadioButton stripedButton;
    private JRadioButton tiledButton;
    private JCheckBox multiresolutionCheckBox;
    private JLabel fileFormatLabel;
    private JLabel compressionLabel;
    private JLabel fileLayoutLabel;
    /**
     * Stays null until createComponents runs; getComponent and setProperties both test it to
     * decide whether to build the widgets.
     */
    private JComponent component;
    /**
     * Holds one listener only; addWriteOptionsEditorListener replaces any earlier one.
     */
    private WriteOptionsEditorListener listener;
    /**
     * True while code is changing the widgets, so actionPerformed returns at once and makes no
     * nested rebuild.
     */
    private boolean updating;

    /**
     * Creates every widget and nests them into one horizontal panel holding the format,
     * compression, layout and multiresolution sections. The two ButtonGroups keep exactly one
     * format and one layout button selected, with truecolor and striped as the starting choices.
     */
    private void createComponents() {
        this.monochromeButton = OrbitComponents.createRadioButton(Settings.getLanguage("toolx.radiobutton.format1.text", "Monochrome image"), false);
        this.monochromeButton.setToolTipText(Settings.getLanguage("toolx.radiobutton.format1.tooltip", "(1 bit, black and white)"));
        this.monochromeButton.setBorder(new EmptyBorder(0, 10, 0, 0));
        this.monochromeButton.addActionListener(this);
        this.grayscaleButton = OrbitComponents.createRadioButton(Settings.getLanguage("toolx.radiobutton.format8.text", "Grayscale image"), false);
        this.grayscaleButton.setToolTipText(Settings.getLanguage("toolx.radiobutton.format8.tooltip", "(8 bit, 256 shades of gray)"));
        this.grayscaleButton.setBorder(new EmptyBorder(0, 10, 0, 0));
        this.grayscaleButton.addActionListener(this);
        this.truecolorButton = OrbitComponents.createRadioButton(Settings.getLanguage("toolx.radiobutton.format24.text", "Truecolor image"), true);
        this.truecolorButton.setToolTipText(Settings.getLanguage("toolx.radiobutton.format24.tooltip", "(24 bit, 16M colors)"));
        this.truecolorButton.setBorder(new EmptyBorder(0, 10, 0, 0));
        this.truecolorButton.addActionListener(this);
        ButtonGroup formatGroup = new ButtonGroup();
        formatGroup.add(this.monochromeButton);
        formatGroup.add(this.grayscaleButton);
        formatGroup.add(this.truecolorButton);
        JPanel formatPanel = OrbitComponents.createPanel(new VerticalLayout());
        this.fileFormatLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.fileformat.text", "File Format") + " : ");
        this.fileFormatLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.fileFormatLabel.setToolTipText(Settings.getLanguage("toolx.label.fileformat.tooltip", "The pixel format of the TIFF image"));
        formatPanel.add(this.fileFormatLabel, VerticalLayout.place(0));
        formatPanel.add(this.monochromeButton, VerticalLayout.place(3));
        formatPanel.add(this.grayscaleButton, VerticalLayout.place(3));
        formatPanel.add(this.truecolorButton, VerticalLayout.place(3));
        JPanel compressionRowPanel = OrbitComponents.createPanel(new HorizontalLayout());
        // The combo box starts empty; resetCompressionOptions or setProperties fills it to match
        // the selected pixel format.
        this.compressionComboBox = OrbitComponents.createComboBox(new ItemHolder[0]);
        compressionRowPanel.add(this.compressionComboBox, HorizontalLayout.place(10, 0.5F));
        JPanel compressionPanel = OrbitComponents.createPanel(new VerticalLayout());
        this.compressionLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.compression.text", "Compression") + " : ");
        this.compressionLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.compressionLabel.setToolTipText(Settings.getLanguage("toolx.label.compression.tooltip", "The type of compression for the image"));
        compressionPanel.add(this.compressionLabel, VerticalLayout.place(0));
        compressionPanel.add(compressionRowPanel, VerticalLayout.place(2));
        this.stripedButton = OrbitComponents.createRadioButton(Settings.getLanguage("toolx.radiobutton.striped.text", "Striped"), true);
        this.stripedButton.setToolTipText(Settings.getLanguage("toolx.radiobutton.striped.tooltip", "(slower, but more compatible)"));
        this.stripedButton.setBorder(new EmptyBorder(0, 10, 0, 0));
        this.stripedButton.addActionListener(this);
        this.tiledButton = OrbitComponents.createRadioButton(Settings.getLanguage("toolx.radiobutton.tiled.text", "Tiled"), false);
        this.tiledButton.setToolTipText(Settings.getLanguage("toolx.radiobutton.tiled.tooltip", "(faster, but less compatible)"));
        this.tiledButton.setBorder(new EmptyBorder(0, 10, 0, 0));
        this.tiledButton.addActionListener(this);
        ButtonGroup layoutGroup = new ButtonGroup();
        layoutGroup.add(this.stripedButton);
        layoutGroup.add(this.tiledButton);
        this.multiresolutionCheckBox = OrbitComponents.createCheckBox(Settings.getLanguage("toolx.checkbox.multiresolution.text", "Multiresolution"));
        this.multiresolutionCheckBox.setBorder(new EmptyBorder(0, 5, 0, 0));
        JPanel layoutPanel = OrbitComponents.createPanel(new VerticalLayout());
        this.fileLayoutLabel = OrbitComponents.createLabel(Settings.getLanguage("toolx.label.filelayout.text", "File Layout") + " : ");
        this.fileLayoutLabel.setBorder(new EmptyBorder(0, 5, 0, 0));
        this.fileLayoutLabel.setToolTipText(Settings.getLanguage("toolx.label.filelayout.tooltip", "The layout of the data in the file"));
        layoutPanel.add(this.fileLayoutLabel, VerticalLayout.place(0));
        layoutPanel.add(this.stripedButton, VerticalLayout.place(5));
        layoutPanel.add(this.tiledButton, VerticalLayout.place(5));
        JPanel componentsPanel = OrbitComponents.createPanel(new VerticalLayout());
        componentsPanel.add(formatPanel, VerticalLayout.place(0, true));
        componentsPanel.add(compressionPanel, VerticalLayout.place(10, true));
        componentsPanel.add(layoutPanel, VerticalLayout.place(10, true));
        componentsPanel.add(this.multiresolutionCheckBox, VerticalLayout.place(10, true));
        this.component = OrbitComponents.createPanel(new HorizontalLayout());
        this.component.add(componentsPanel, HorizontalLayout.place(0, 0.0F));
    }

    /**
     * Returns the editor to truecolor with the two JPEG-era choices, none and JPEG, and notifies
     * the listener if one is set. Because DefaultComboBoxModel selects the first item added to an
     * empty model, "none" ends up selected.
     */
    private void resetCompressionOptions() {
        this.updating = true;
        this.truecolorButton.setSelected(true);
        this.compressionComboBox.setEnabled(true);
        this.compressionComboBox.removeAllItems();
        this.compressionComboBox.addItem(new ItemHolder("none", "UNCOMPRESSED"));
        this.compressionComboBox.addItem(new ItemHolder("jpg", "JPEG"));
        firePropertyChanged();
        this.updating = false;
    }

    /**
     * The first call builds the widgets and loads the truecolor defaults; later calls return the
     * same panel untouched.
     */
    public JComponent getComponent() {
        if (this.component == null) {
            createComponents();
            resetCompressionOptions();
        }
        return this.component;
    }

    /**
     * Applies stored settings without notifying the listener. It rebuilds the compression list for
     * the chosen pixel size before looking up the stored compression.
     */
    public void setProperties(Properties properties) {
        // Set before any widget change so no action event from the rebuild reaches
        // actionPerformed; unlike the button path, no listener is notified here.
        this.updating = true;
        // Builds widgets without resetCompressionOptions, because the list is rebuilt right below
        // for the stored pixel size.
        if (this.component == null)
            createComponents();
        String pixelSize;
        this.compressionComboBox.removeAllItems();
        this.compressionComboBox.addItem(new ItemHolder("none", "UNCOMPRESSED"));
        // A missing pixelsize counts as "24", and any value other than "1" or "8" (for example
        // "16") also falls to the truecolor branch.
        if ((pixelSize = properties.getProperty("pixelsize", "24")).equals("1")) {
            this.monochromeButton.setSelected(true);
            this.compressionComboBox.addItem(new ItemHolder("g4", "G4"));
            this.compressionComboBox.addItem(new ItemHolder("lzw", "LZW"));
            this.compressionComboBox.addItem(new ItemHolder("packbits", "PACKBITS"));
        } else if (pixelSize.equals("8")) {
            this.grayscaleButton.setSelected(true);
            this.compressionComboBox.addItem(new ItemHolder("lzw", "LZW"));
            this.compressionComboBox.addItem(new ItemHolder("packbits", "PACKBITS"));
        } else {
            this.truecolorButton.setSelected(true);
            this.compressionComboBox.addItem(new ItemHolder("jpg", "JPEG"));
        }
        String compression = properties.getProperty("compression", "");
        // A stored code absent from the rebuilt list, such as "jpg" kept while the pixel size is
        // "1", gives a negative index, and the first item "none" stays selected.
        int index = Components.findItemHolder((DefaultComboBoxModel<ItemHolder>) this.compressionComboBox.getModel(), false, compression);
        if (index >= 0)
            this.compressionComboBox.setSelectedIndex(index);
        // Only a case-insensitive "true" turns tiling on; a missing or other value selects
        // striped.
        boolean tiled = properties.getProperty("tiled", "false").equalsIgnoreCase("true");
        if (tiled) {
            this.tiledButton.setSelected(true);
        } else {
            this.stripedButton.setSelected(true);
        }
        boolean multiresolution = properties.getProperty("multiresolution", "false").equalsIgnoreCase("true");
        this.multiresolutionCheckBox.setSelected(multiresolution);
        this.updating = false;
    }

    /**
     * Needs the widgets to exist. Example: grayscale, LZW, tiled, no multiresolution gives
     * pixelsize=8, compression from the LZW holder's object, tiled=true, multiresolution=false.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("type", "tif");
        if (this.monochromeButton.isSelected()) {
            properties.setProperty("pixelsize", "1");
        } else if (this.grayscaleButton.isSelected()) {
            properties.setProperty("pixelsize", "8");
        } else {
            properties.setProperty("pixelsize", "24");
        }
        ItemHolder selectedItem;
        // The compression key is left out entirely when nothing is selected in the combo box.
        if ((selectedItem = (ItemHolder) this.compressionComboBox.getSelectedItem()) != null)
            properties.setProperty("compression", selectedItem.getObject() + "");
        properties.setProperty("tiled", this.tiledButton.isSelected() + "");
        properties.setProperty("multiresolution", this.multiresolutionCheckBox.isSelected() + "");
        return properties;
    }

    /**
     * Only the three format buttons lead to a change; the striped and tiled buttons also arrive
     * here but match no branch, so choosing a layout notifies nobody.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        if (this.updating)
            return;
        if (e.getSource() == this.monochromeButton) {
            // The rebuild drops the earlier compression choice, leaving the first item "none"
            // selected, even when the same format is clicked again.
            this.updating = true;
            this.monochromeButton.setSelected(true);
            this.compressionComboBox.setEnabled(true);
            this.compressionComboBox.removeAllItems();
            this.compressionComboBox.addItem(new ItemHolder("none", "UNCOMPRESSED"));
            this.compressionComboBox.addItem(new ItemHolder("g4", "G4"));
            this.compressionComboBox.addItem(new ItemHolder("lzw", "LZW"));
            this.compressionComboBox.addItem(new ItemHolder("packbits", "PACKBITS"));
            firePropertyChanged();
            this.updating = false;
        } else if (e.getSource() == this.grayscaleButton) {
            this.updating = true;
            this.grayscaleButton.setSelected(true);
            this.compressionComboBox.setEnabled(true);
            this.compressionComboBox.removeAllItems();
            this.compressionComboBox.addItem(new ItemHolder("none", "UNCOMPRESSED"));
            this.compressionComboBox.addItem(new ItemHolder("lzw", "LZW"));
            this.compressionComboBox.addItem(new ItemHolder("packbits", "PACKBITS"));
            firePropertyChanged();
            this.updating = false;
        } else if (e.getSource() == this.truecolorButton) {
            // Truecolor shares the reset path so its list and notification stay identical to the
            // initial state.
            resetCompressionOptions();
        }
    }

    /**
     * The fields are null until the widgets are built, so this must follow getComponent or
     * setProperties. Enabling turns the combo box back on whatever format is selected.
     */
    public void enabledComponents(boolean enabled) {
        if (!enabled) {
            this.monochromeButton.setEnabled(false);
            this.grayscaleButton.setEnabled(false);
            this.truecolorButton.setEnabled(false);
            this.compressionComboBox.setEnabled(false);
            this.stripedButton.setEnabled(false);
            this.tiledButton.setEnabled(false);
            this.multiresolutionCheckBox.setEnabled(false);
            this.fileFormatLabel.setEnabled(false);
            this.compressionLabel.setEnabled(false);
            this.fileLayoutLabel.setEnabled(false);
        } else {
            this.monochromeButton.setEnabled(true);
            this.grayscaleButton.setEnabled(true);
            this.truecolorButton.setEnabled(true);
            this.compressionComboBox.setEnabled(true);
            this.stripedButton.setEnabled(true);
            this.tiledButton.setEnabled(true);
            this.multiresolutionCheckBox.setEnabled(true);
            this.fileFormatLabel.setEnabled(true);
            this.compressionLabel.setEnabled(true);
            this.fileLayoutLabel.setEnabled(true);
        }
    }

    /**
     * Nothing happens when no listener has been added yet.
     */
    private void firePropertyChanged() {
        if (this.listener != null)
            this.listener.propertyChanged(this);
    }

    public void addWriteOptionsEditorListener(WriteOptionsEditorListener listener) {
        this.listener = listener;
    }
}
