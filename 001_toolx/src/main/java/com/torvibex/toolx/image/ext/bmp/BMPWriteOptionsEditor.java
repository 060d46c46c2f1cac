/*
 * Presents a small Swing panel with two radio buttons for choosing 8 or 24 bits per pixel when
 * writing a BMP, and converts between that choice and a Properties object with the keys type and
 * pixelsize. The panel is built lazily on the first getComponent or setProperties call;
 * getProperties and enabledComponents expect it to exist already. A user click notifies the single
 * registered listener, while changes made inside setProperties are held back by the updating flag.
 */
package com.torvibex.toolx.image.ext.bmp;

import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class BMPWriteOptionsEditor
        implements WriteOptionsEditor,
        ActionListener {

    private JRadioButton eightBitButton,  twentyFourBitButton;
    private JLabel sizeLabel;
    private JComponent panel;
    private WriteOptionsEditorListener listener;
    /**
     * True only while setProperties runs, so button events raised while properties are applied do
     * not reach the listener.
     */
    private boolean updating;

    /**
     * Creates a new instance of BMPWriteOptionsEditor
     */
    public BMPWriteOptionsEditor() {
    }

    private void buildComponent() {
        JPanel bitcountPanel = OrbitComponents.createPanel(
                new HorizontalLayout());

        this.sizeLabel = OrbitComponents.createLabel(
                Settings.getLanguage("toolx.label.pixelsize.text", "Pixelsize") + " :");
        this.sizeLabel.setToolTipText(
                Settings.getLanguage("toolx.label.pixelsize.tooltip",
                "The number of bits per pixel of the image"));
        bitcountPanel.add(sizeLabel, HorizontalLayout.place(5, 0.5f));

        this.eightBitButton = OrbitComponents.createRadioButton("8", false);
        this.eightBitButton.addActionListener(this);

        // 24 is selected at the start, matching the default that setProperties uses when pixelsize
        // is absent.
        this.twentyFourBitButton = OrbitComponents.createRadioButton("24", true);
        this.twentyFourBitButton.addActionListener(this);

        // Grouping the buttons makes selecting one deselect the other.
        ButtonGroup group = new ButtonGroup();
        group.add(this.eightBitButton);
        group.add(this.twentyFourBitButton);
        bitcountPanel.add(this.eightBitButton,
                HorizontalLayout.place(15, 0.5f));
        bitcountPanel.add(this.twentyFourBitButton,
                HorizontalLayout.place(15, 0.5f));


        JPanel vertical = OrbitComponents.createPanel(new VerticalLayout());
        vertical.add(bitcountPanel, VerticalLayout.place(0, true));

        this.panel = OrbitComponents.createPanel(new HorizontalLayout());
        this.panel.add(vertical, HorizontalLayout.place(0, 0.0f));
    }

    public JComponent getComponent() {
        if (this.panel == null) {
            buildComponent();
        }

        return this.panel;
    }

    public void setProperties(Properties p_props) {
        this.updating = true;
        if (this.panel == null) {
            buildComponent();
        }

        String s;
        s = p_props.getProperty("pixelsize", "24");

        // Only the exact string "8" selects 8 bits; any other value, including a missing key,
        // falls back to 24.
        if (s.equals("8")) {
            this.eightBitButton.setSelected(true);
        } else {
            this.twentyFourBitButton.setSelected(true);
        }
        this.updating = false;
    }

    public Properties getProperties() {
        Properties props = new Properties();

        props.setProperty("type", "bmp");
        // The value comes from whichever button is selected; if neither were selected, pixelsize
        // would be left out.
        if (this.eightBitButton.isSelected()) {
            props.setProperty("pixelsize", "8");
        } else if (this.twentyFourBitButton.isSelected()) {
            props.setProperty("pixelsize", "24");
        }

        return props;
    }

    public void enabledComponents(boolean state) {
        if (state == false) {
            this.eightBitButton.setEnabled(false);
            this.twentyFourBitButton.setEnabled(false);
            this.sizeLabel.setEnabled(false);
        } else {
            this.eightBitButton.setEnabled(true);
            this.twentyFourBitButton.setEnabled(true);
            this.sizeLabel.setEnabled(true);
        }
    }

    @Override
    public void actionPerformed(ActionEvent p_ae) {
        if (this.updating) {
            return;
        }

        // Either button triggers the same notification, which carries only this editor and no
        // value.
        if (p_ae.getSource() == this.eightBitButton) {
            fireChanged();
        } else if (p_ae.getSource() == this.twentyFourBitButton) {
            fireChanged();
        }
    }

    private void fireChanged() {
        if (this.listener != null) {
            this.listener.propertyChanged(this);
        }
    }

    public void addWriteOptionsEditorListener(
            WriteOptionsEditorListener p_listener) {
        // Only one listener is kept: a later call replaces the earlier one, and passing null stops
        // notifications.
        listener = p_listener;
    }
}
