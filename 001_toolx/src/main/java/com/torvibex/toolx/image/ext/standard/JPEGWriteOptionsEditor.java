/*
 * Swing form for the JPEG quality setting, made of a preset combo box and a slider from 1 to 100,
 * exchanged with callers as a Properties set of type "jpg" and a "quality" integer. Each preset
 * carries a fixed Integer quality. The last item, Custom, carries null and is the only choice that
 * enables the slider. updateSliderState keeps the slider, its labels and the value text consistent
 * with the combo. setProperties sets the updating flag so that loading values does not notify the
 * single listener, while user changes to either control do.
 */
package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.Components;
import com.torvibex.tool.Numbers;
import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.ItemHolder;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Form to set the JPEG write options
 *
 */
public class JPEGWriteOptionsEditor
         implements WriteOptionsEditor, ItemListener, ChangeListener
{
    
/////////////////////////////////////////////////////////////
//
// ATTRIBUTES
//
/////////////////////////////////////////////////////////////

private JComboBox<ItemHolder> qualityCombo;

private JSlider qualitySlider;

private JLabel valueLabel;

private JLabel qualityLabel, lowLabel, highLabel;

private JComponent component;

private WriteOptionsEditorListener listener;

private boolean updating;

    

/**
 * Quality values behind the four presets; setProperties matches incoming qualities against them to
 * pick a preset.
 */
public static final int QUALITY_POOR = 25;

public static final int QUALITY_AVERAGE = 50;

public static final int QUALITY_GOOD = 75;

public static final int QUALITY_EXCELLENT = 90;


/**
 * Chooses whether the slider sits beside the combo (width 120) or below it (width 150).
 */
private boolean horizontal;


public JPEGWriteOptionsEditor()
{
    this.horizontal = false;
}

public JPEGWriteOptionsEditor(boolean horizontal)
{
    this.horizontal = horizontal;
}

    
/////////////////////////////////////////////////////////////
//
// IMPLEMENTATION
//
/////////////////////////////////////////////////////////////

/**
 * Creates the visual components of the form
 */
 
private void buildComponents()
{
    JComponent top = OrbitComponents.createPanel(new HorizontalLayout());
    
    {
	this.qualityLabel = OrbitComponents.createLabel(
	
		Settings.getLanguage("toolx.label.quality.text", "Quality")+" : ");
	this.qualityLabel.setToolTipText(
	
		Settings.getLanguage("toolx.label.quality.tooltip", "The quality of the image to be written"));
		
	top.add(this.qualityLabel, HorizontalLayout.place(5, 0.5f));
    }
    
    {
	this.qualityCombo = OrbitComponents.createComboBox(new ItemHolder[0]);
	
	this.qualityCombo.addItem(
	
		new ItemHolder(
		
		    new Integer(QUALITY_POOR), 
		    
		    Settings.getLanguage("toolx.label.quality.poor.text", "Poor")));
		
		
	this.qualityCombo.addItem(
	
		new ItemHolder(
		
			new Integer(QUALITY_AVERAGE), 
			
			Settings.getLanguage("toolx.label.quality.average.text", "Average")));
			
			
	this.qualityCombo.addItem(
	
		new ItemHolder(
		
			new Integer(QUALITY_GOOD), 
			
			Settings.getLanguage("toolx.label.quality.good.text", "Good")));
		
		
	this.qualityCombo.addItem(
	
		new ItemHolder(
		
			new Integer(QUALITY_EXCELLENT), 
			
			Settings.getLanguage("toolx.label.quality.excellent.text", "Excellent")));
			
			
	// The null object marks Custom; getProperties and updateSliderState both test for null to read
	// the slider instead of a preset.
	this.qualityCombo.addItem(
	
		new ItemHolder(
		
			null,
			
			Settings.getLanguage("toolx.label.quality.custom.text", "Custom")));
			
	this.qualityCombo.addItemListener(this);
		
	top.add(this.qualityCombo, HorizontalLayout.place(15, 0.5f));
    }
    
    
    {
	// The slider range 1 to 100 bounds every custom quality; it starts at QUALITY_GOOD to match
	// the default preset.
	this.qualitySlider = OrbitComponents.createSlider(1, 100);
	this.qualitySlider.getModel().setValue(QUALITY_GOOD);

	this.qualitySlider.addChangeListener(this);
	
	// Create custom labels
	
	Dictionary<Integer,JLabel> labels = new Hashtable<Integer,JLabel>();
	
	
	this.lowLabel = OrbitComponents.createLabel(
	
	    Settings.getLanguage("toolx.label.quality.slider.low", "Low"));
	    
	this.lowLabel.setBorder(
	
	    new EmptyBorder(5,0,0,0));
	    
	labels.put(new Integer(1), this.lowLabel);
	
	// Sits at the slider's midpoint and shows the current value; stateChanged and
	// updateSliderState rewrite its text.
	this.valueLabel = OrbitComponents.createLabel("100");
	
	this.valueLabel.setBorder(
	
	    new EmptyBorder(5,0,0,0));
	
	labels.put(new Integer(50), this.valueLabel);
	
	this.highLabel = OrbitComponents.createLabel(
	
	    Settings.getLanguage("toolx.label.quality.slider.high", "High"));
	
	this.highLabel.setBorder(
	
	    new EmptyBorder(5,0,0,0));
	
	labels.put(new Integer(100), this.highLabel);
	
	this.qualitySlider.setLabelTable(labels);
	this.qualitySlider.setPaintLabels(true);
    }
    
    JPanel holder;
    
    if ( this.horizontal )
    {
	holder = OrbitComponents.createPanel(new HorizontalLayout());
	
	holder.add(top, HorizontalLayout.place(0, true));
	
	Components.setPreferredWidth(this.qualitySlider, 120);
	
	holder.add(this.qualitySlider, HorizontalLayout.place(5, true));
    }
    else
    {
	holder = OrbitComponents.createPanel(new VerticalLayout());
	
	holder.add(top, VerticalLayout.place(0, true));
	
	Components.setPreferredWidth(this.qualitySlider, 150);
	
	holder.add(this.qualitySlider, VerticalLayout.place(5, true));
    }
    
    this.component = OrbitComponents.createPanel(new HorizontalLayout());
    this.component.add(holder, HorizontalLayout.place(0, 0.0f));
    
    // Default
    
    this.qualityCombo.setSelectedIndex(2);
}

/**
 * Walks every label in the slider's label table, including the value label, so they grey out
 * together with the slider.
 */
private void setLabelsEnabled(boolean ok)
{
    Dictionary labels = this.qualitySlider.getLabelTable();
    
    Enumeration enumeration = labels.keys();
    
    while ( enumeration.hasMoreElements() )
    {
	Object key = enumeration.nextElement();
	
	JLabel edit = (JLabel)labels.get(key);
	
	edit.setEnabled(ok);
    }
}

/**
 * A preset copies its quality into the slider and locks it; Custom unlocks it with its current
 * value. The value text is refreshed in both cases.
 */
private void updateSliderState()
{
    ItemHolder holder = 
	(ItemHolder)this.qualityCombo.getSelectedItem();
	
    Object quality = holder.getObject();
    
    if ( quality == null ) 
    {
	this.qualitySlider.setEnabled(true);
	
	setLabelsEnabled(true);
    }
    else
    {
	int value = ((Integer)quality).intValue();
	
	this.qualitySlider.setValue(value);
	
	this.qualitySlider.setEnabled(false);
	
	setLabelsEnabled(false);
    }
    
    this.valueLabel.setText(this.qualitySlider.getValue() + "");
}

public JComponent getComponent()
{
    if ( this.component == null ) buildComponents();
    
    return this.component;
}

public void setProperties(Properties properties)
{
    // State change entrance
    
    this.updating = true;
    
    if ( this.component == null ) buildComponents();
    
    // A missing or unparsable quality falls back to 75.
    int quality = 
	Numbers.getInteger(properties.getProperty("quality", null), QUALITY_GOOD);
	
    // Searches the combo model for the item whose object matches the quality; 90 finds Excellent,
    // while 80 finds none.
    int index = 
	Components.findItemHolder(
	    
	    (DefaultComboBoxModel)this.qualityCombo.getModel(), 
	    false, 
	    quality
	);
	
    // A negative index, meaning no matching preset, selects Custom with the slider at the value.
    if ( index >= 0 ) this.qualityCombo.setSelectedIndex(index);
    else
    {
	// Custom is always the last item, so the slider can be set to any value in range, such as 80.
	this.qualityCombo.setSelectedIndex(this.qualityCombo.getItemCount() - 1);
	
	this.qualitySlider.setValue(quality);
    }
    
    // Called directly because the updating flag makes itemStateChanged ignore the selection change
    // above.
    updateSliderState();
    
    // State change exit
    
    this.updating = false;
}

public Properties getProperties()
{
    Properties properties;
    
    properties = new Properties();

    properties.setProperty("type", "jpg");
    
    ItemHolder holder = 
	(ItemHolder)this.qualityCombo.getSelectedItem();
	
    Object quality = holder.getObject();
    
    // Custom reports the slider value; a preset reports its fixed quality even though the slider
    // shows the same number.
    if ( quality == null ) 
    {
	properties.setProperty("quality", this.qualitySlider.getValue() + "");
    }
    else
    {
	properties.setProperty("quality", quality + "");
    }
    
    return properties;
}

public void stateChanged(ChangeEvent e)
{
    // Slider moves made by setProperties or updateSliderState are not reported while updating is
    // set.
    if ( this.updating ) return;
	
    if ( e.getSource() == this.qualitySlider )
    {
	this.valueLabel.setText(this.qualitySlider.getValue() + "");
	
	notifyListener();
    }
}

public void itemStateChanged(ItemEvent e)
{
    if ( this.updating ) return;
    
    if ( e.getSource() == this.qualityCombo )
    {
	updateSliderState();
	
	notifyListener();
    }
}

public void enabledComponents(boolean operation)
{
    if ( ! operation )
    {
	this.qualityCombo.setEnabled(false);
	this.qualitySlider.setEnabled(false);
	setLabelsEnabled(false);
	
	this.qualityLabel.setEnabled(false);
    }
    else
    {
	this.qualityCombo.setEnabled(true);
	// Re-enabling goes through updateSliderState, so the slider and its labels come back only when
	// Custom is selected.
	updateSliderState();
	
	this.qualityLabel.setEnabled(true);
    }
}

private void notifyListener()
{
    if ( this.listener != null )
    {
	this.listener.propertyChanged(this);
    }
}



/**
 * Holds only one listener; a second call replaces the first.
 */
public void addWriteOptionsEditorListener(WriteOptionsEditorListener listener)
{
    this.listener = listener;
}

    
}
