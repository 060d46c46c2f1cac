/*
 * Builds and drives a Swing panel for choosing how an OIF image is written: a pixel size of 1, 8,
 * 24 or 32 bits, a compression level that applies only at 24 bits, and a black/white threshold
 * that applies only at 1 bit. The panel is built lazily by getComponent or setProperties, and
 * getProperties, enabledComponents and actionPerformed expect it to exist. getProperties and
 * setProperties turn the selections into a Properties map keyed pixelsize, compression and
 * threshold, and back again. actionPerformed keeps the enabled state of the two combo boxes in
 * step with the chosen pixel size and notifies the single listener. The shared updating flag makes
 * actionPerformed ignore events raised while the editor itself is changing selections.
 */
package com.torvibex.toolx.image.ext.oif;

import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

/**
 * Write options editor for OIF files.
 */
public final class OIFWriteOptionsEditor implements WriteOptionsEditor, ActionListener {

    /** Pixel 1 Button */
    private JRadioButton pixel1Button;
    /** Pixel 8 Button */
    private JRadioButton pixel8Button;
    /** Pixel 24 Button */
    private JRadioButton pixel24Button;
    /** Pixel 32 Button */
    private JRadioButton pixel32Button;
    /** Compression ComboBox */
    private JComboBox<ItemHolder> compressionBox;
    /** Threshold ComboBox */
    private JComboBox<ItemHolder> thresholdBox;
    /** Label for Pixel size */
    private JLabel pixelSizeLabel;
    /** Label for Compression combo */
    private JLabel compressionLabel;
    /** Label for Threshold combo */
    private JLabel thresholdLabel;

    /** Main panel */
    private JComponent component;

    /** WriteOptionsEditorListener to notify */
    private WriteOptionsEditorListener listener;

    /** Updating control variable */
    private boolean updating;

    /** Pixel size 1 bit */
    public static final int PIXELSIZE_1 = 1;

    /** Pixel size 8 bit */
    public static final int PIXELSIZE_8  = 8;

    /** Pixel size 24 bit */
    public static final int PIXELSIZE_24 = 24;

    /** Pixel size 32 bit */
    public static final int PIXELSIZE_32 = 32;

    /** No compression */
    public static final String COMPRESSION_NONE = "none";

    /** Compression POOR */
    public static final String COMPRESSION_POOR = "poor";

    /** Compression AVERAGE */
    public static final String COMPRESSION_AVERAGE = "average";

    /** Compression QUALITY */
    public static final String COMPRESSION_QUALITY = "quality";

    /** THRESHOLD_LIGHT */
    public static final int THRESHOLD_LIGHT = 180;
    /** THRESHOLD_MEDIUM */
    public static final int THRESHOLD_MEDIUM = 200;
    /** THRESHOLD_DARK */
    public static final int THRESHOLD_DARK = 240;

    /**
     * Creates an OIFWriteOptionEditor.
     */
    public OIFWriteOptionsEditor() {
        // No Swing components are created here; the fields stay null until the first getComponent
        // or setProperties call builds them.
        super();
    }

    /**
     * Builds the components.
     */
    private void buildComponents() {
        // Builds three rows (pixel size, compression, threshold), each with a label above its
        // controls, stacks them vertically and wraps them in the outer component. Action listeners
        // are attached as each control is created, so events can reach actionPerformed from then
        // on.
        JPanel panel;

        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.setBorder(new EmptyBorder(0, 5, 0, 0));
        {
            pixel1Button = OrbitComponents.createRadioButton( "1", false );
            pixel1Button.addActionListener(this);

            pixel8Button = OrbitComponents.createRadioButton( "8", false );
            pixel8Button.addActionListener(this);

            pixel24Button = OrbitComponents.createRadioButton( "24", true );
            pixel24Button.addActionListener(this);

            pixel32Button = OrbitComponents.createRadioButton( "32", true );
            pixel32Button.addActionListener(this);

            // The ButtonGroup makes the four pixel size buttons mutually exclusive, which the
            // if/else chains in setProperties, getProperties and enabledComponents rely on to find
            // the single chosen size.
            ButtonGroup group = new ButtonGroup();
            group.add(pixel1Button);
            group.add(pixel8Button);
            group.add(pixel24Button);
            group.add(pixel32Button);

            panel.add(pixel1Button, HorizontalLayout.place(10, 0.5f) );
            panel.add(pixel8Button, HorizontalLayout.place(5, 0.5f) );
            panel.add(pixel24Button, HorizontalLayout.place(5, 0.5f) );
            panel.add(pixel32Button, HorizontalLayout.place(5, 0.5f) );
        }
        JPanel pixelSize_Panel = OrbitComponents.createPanel(new VerticalLayout());
        {
            pixelSizeLabel = OrbitComponents.createLabel( Settings.getLanguage("toolx.label.pixelsize.text", "Pixelsize")+" : " );
            pixelSizeLabel.setToolTipText( Settings.getLanguage("toolx.label.pixelsize.tooltip","The number of bits per pixel of the image") );
            pixelSize_Panel.add( pixelSizeLabel, VerticalLayout.place(0) );
            pixelSize_Panel.add( panel, VerticalLayout.place(2) );
        }

        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.setBorder(new EmptyBorder(0, 5, 0, 0));
        {
            compressionBox = OrbitComponents.createComboBox(new ItemHolder[0] );
            // Each item holds a key such as "none" or "poor" as its object; that key is what
            // getProperties writes and what setProperties looks up.
            compressionBox.addItem( new ItemHolder(COMPRESSION_NONE, Settings.getLanguage("toolx.label.compression.lossless.text", "Lossless") ));
            compressionBox.addItem( new ItemHolder(COMPRESSION_POOR, Settings.getLanguage("toolx.label.compression.smallest.text", "Lossy - Smallest File") ));
            compressionBox.addItem( new ItemHolder(COMPRESSION_AVERAGE, Settings.getLanguage("toolx.label.compression.standard.text", "Lossy - Standard") ));
            compressionBox.addItem( new ItemHolder(COMPRESSION_QUALITY, Settings.getLanguage("toolx.label.compression.quality.text", "Lossy - Quality") ));
            // Index 2 is the "average" entry. It is selected before the listener is attached, so
            // this initial choice raises no actionPerformed call.
            compressionBox.setSelectedIndex(2);
            compressionBox.addActionListener(this);

            panel.add(compressionBox, HorizontalLayout.place(10, 0.5f) );
        }
        JPanel compressionPanel = OrbitComponents.createPanel(new VerticalLayout());
        {
            compressionLabel = OrbitComponents.createLabel( Settings.getLanguage("toolx.label.compression.text", "Compression")+" : " );
            compressionLabel.setToolTipText( Settings.getLanguage("toolx.label.compression.tooltip", "The type of compression for the image") );
            compressionPanel.add( compressionLabel, VerticalLayout.place(0) );
            compressionPanel.add( panel, VerticalLayout.place(2) );
        }

        panel = OrbitComponents.createPanel(new HorizontalLayout());
        panel.setBorder(new EmptyBorder(0, 5, 0, 0));
        {
            thresholdBox = OrbitComponents.createComboBox(new ItemHolder[0] );
            // The first item added to an empty combo box becomes its selection, so LIGHT (180) is
            // the initial threshold; the listener is attached only afterwards.
            thresholdBox.addItem( new ItemHolder(THRESHOLD_LIGHT, Settings.getLanguage("toolx.label.threshold.light.text", "LIGHT") ));
            thresholdBox.addItem( new ItemHolder(THRESHOLD_MEDIUM, Settings.getLanguage("toolx.label.threshold.medium.text", "MEDIUM") ));
            thresholdBox.addItem( new ItemHolder(THRESHOLD_DARK, Settings.getLanguage("toolx.label.threshold.dark.text", "DARK") ));
            thresholdBox.addActionListener(this);

            panel.add(thresholdBox, HorizontalLayout.place(10, 0.5f) );
        }
        JPanel thresholdPanel = OrbitComponents.createPanel(new VerticalLayout());
        {
            thresholdLabel = OrbitComponents.createLabel( Settings.getLanguage("toolx.label.threshold.text", "Threshold")+" : " );
            thresholdLabel.setToolTipText( Settings.getLanguage("toolx.label.threshold.tooltip", "The threshold for determining black or white in 1 bit images") );
            thresholdPanel.add(thresholdLabel, VerticalLayout.place(0));
            thresholdPanel.add(panel, VerticalLayout.place(2));
        }

        panel = OrbitComponents.createPanel( new VerticalLayout() );
        {
            panel.add(pixelSize_Panel, VerticalLayout.place(0, true));
            panel.add(compressionPanel, VerticalLayout.place(10, true));
            panel.add(thresholdPanel, VerticalLayout.place(10, true) );
        }

        component = OrbitComponents.createPanel( new HorizontalLayout() );
        component.add(panel, HorizontalLayout.place(0, 0.0f) );
    }

    /**
     * Applies default values for component when "Pixel size = 24 bit" is pressed.
     */
    private void applyDefaults() {
        // Selecting 24 bits enables compression and disables the threshold, the same mapping
        // enabledComponents uses. The listener is notified while updating is set, so any events it
        // causes are ignored.
        updating = true;

        pixel24Button.setSelected(true);

        compressionBox.setEnabled(true);
        thresholdBox.setEnabled(false);

        notifyListener();

        updating = false;
    }

    public JComponent getComponent() {
        // Defaults are applied only on the first build. If setProperties built the UI first, they
        // are skipped and the boxes keep the enabled state setProperties gave them.
        if (component==null) {
            buildComponents();
            applyDefaults();
        }
        return component;
    }

    public void setProperties(Properties props) {
        String value;
        int n;

        // setSelectedIndex on a combo box fires an action event; with updating set,
        // actionPerformed returns early on it instead of reacting.
        updating = true;
        // Selections and the enabled state of the boxes change here; the listener is left
        // untouched.
        if (component==null) buildComponents();

        // A missing or unrecognised value, for example "16", ends up selecting 24 bits.
        value = props.getProperty("pixelsize","24");
        if (value.equals("1")) {
            pixel1Button.setSelected(true);
        } else if (value.equals("8")) {
            pixel8Button.setSelected(true);
        } else if (value.equals("24")) {
            pixel24Button.setSelected(true);
        } else if (value.equals("32")) {
            pixel32Button.setSelected(true);
        } else {
            pixel24Button.setSelected(true); // Default value
        }
        // The box states follow directly from the chosen size; for example, pixelsize "8" disables
        // both boxes.
        compressionBox.setEnabled(pixel24Button.isSelected());
        thresholdBox.setEnabled(pixel1Button.isSelected());

        // Set the compressor
        if (pixel24Button.isSelected()) {
            // Compression is read only at 24 bits; at other sizes the box keeps its old selection.
            // The value is matched against the item keys, so "poor" gives index 1; when nothing
            // matches, n is negative and the selection is left as it was.
            value = props.getProperty("compression","");
            n = Components.findItemHolder( (DefaultComboBoxModel<ItemHolder>)compressionBox.getModel(), false, value);
            if (n>=0) {
                compressionBox.setSelectedIndex(n);
            }
        }

        // Set the threshold
        if (pixel1Button.isSelected()) {
            // A missing threshold falls back to MEDIUM (200); for instance, "240" selects the DARK
            // entry at index 2.
            int threshold = Numbers.getInteger(props.getProperty("threshold", null), THRESHOLD_MEDIUM);

            n = Components.findItemHolder( (DefaultComboBoxModel<ItemHolder>)thresholdBox.getModel(), false, threshold);
            if (n>=0) {
                thresholdBox.setSelectedIndex(n);
            }
        }
        updating = false;
    }

    public Properties getProperties() {
        Properties props;
        Object obj;
        ItemHolder holder;

        // Every map carries type=oif, and only the setting that applies to the chosen size is
        // added. For example, 1 bit with MEDIUM gives type=oif, pixelsize=1, threshold=200, and 24
        // bit with the default item gives pixelsize=24, compression=average. The same map can be
        // passed back to setProperties.
        props = new Properties();
        props.setProperty("type", "oif");

        if (pixel1Button.isSelected()) {
            props.setProperty("pixelsize", "1");
        }
        else if (pixel8Button.isSelected()) {
            props.setProperty("pixelsize", "8");
        }
        else if (pixel24Button.isSelected()) {
            props.setProperty("pixelsize", "24");
        }
        else if (pixel32Button.isSelected()) {
            props.setProperty("pixelsize", "32");
        }
        else {
            // Reached only when no pixel size button is selected; 24 is then reported, matching
            // the default in setProperties.
            props.setProperty("pixelsize", "24");
        }

        // Set the compressor
        if (pixel24Button.isSelected()) {
            holder = (ItemHolder)compressionBox.getSelectedItem();
            if (holder != null) {
                obj = holder.getObject();
                props.setProperty("compression", ""+obj);
            }
        }

        // Set the threshold
        if (pixel1Button.isSelected()) {
            holder = (ItemHolder)thresholdBox.getSelectedItem();
            if (holder != null) {
                obj = holder.getObject();
                props.setProperty("threshold", ""+obj);
            }
        }
        return props;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Events that arrive while updating is set come from the editor's own changes and are
        // dropped. Each pixel size branch sets the box states for that size and notifies the
        // listener inside the updating window.
        if (updating) return;
        if (e.getSource() == pixel1Button) {
            updating = true;
            pixel1Button.setSelected(true);
            compressionBox.setEnabled(false);
            thresholdBox.setEnabled(true);
            notifyListener();
            updating = false;
        }
        else if (e.getSource() == pixel8Button) {
            updating = true;
            pixel8Button.setSelected(true);
            compressionBox.setEnabled(false);
            thresholdBox.setEnabled(false);
            notifyListener();
            updating = false;
        }
        else if (e.getSource() == pixel24Button) {
            applyDefaults();
        } else if (e.getSource() == pixel32Button) {
            updating = true;
            pixel32Button.setSelected(true);
            compressionBox.setEnabled(false);
            thresholdBox.setEnabled(false);
            notifyListener();
            updating = false;
        }
        else if (e.getSource() == compressionBox) {
            // A new compression or threshold choice needs no change of enabled state, only a
            // notification.
            notifyListener();
        }
        else if (e.getSource() == thresholdBox) {
            notifyListener();
        }
    }

    /**
     * Passing false disables every control and label. Passing true re-enables the buttons and
     * labels, then recomputes the two boxes from the selected pixel size, using the same mapping
     * as actionPerformed. If no button is selected, the boxes keep their current state.
     */
    public void enabledComponents(boolean flag) {
        if (!flag) {
            pixel1Button.setEnabled(false);
            pixel8Button.setEnabled(false);
            pixel24Button.setEnabled(false);
            pixel32Button.setEnabled(false);
            compressionBox.setEnabled(false);
            thresholdBox.setEnabled(false);
            pixelSizeLabel.setEnabled(false);
            compressionLabel.setEnabled(false);
            thresholdLabel.setEnabled(false);
        } else {

            pixel1Button.setEnabled(true);
            pixel8Button.setEnabled(true);
            pixel24Button.setEnabled(true);
            pixel32Button.setEnabled(true);
            pixelSizeLabel.setEnabled(true);
            compressionLabel.setEnabled(true);
            thresholdLabel.setEnabled(true);

            if (pixel1Button.isSelected()) {
                compressionBox.setEnabled(false);
                thresholdBox.setEnabled(true);
            }
            else if (pixel8Button.isSelected()) {
                compressionBox.setEnabled(false);
                thresholdBox.setEnabled(false);
            }
            else if (pixel24Button.isSelected()) {
                compressionBox.setEnabled(true);
                thresholdBox.setEnabled(false);
            }
            else if (pixel32Button.isSelected()) {
                compressionBox.setEnabled(false);
                thresholdBox.setEnabled(false);
            }
        }
    }

    /**
     * Notifies the listener.
     */
    private void notifyListener() {
        // Nothing happens until a listener has been registered.
        if (listener == null) return;
        listener.propertyChanged(this);
    }

    /**
     * Only one listener is kept: a later call replaces the earlier one, and passing null stops
     * notifications.
     */
    public void addWriteOptionsEditorListener(WriteOptionsEditorListener l) {
        this.listener = l;
    }
}
