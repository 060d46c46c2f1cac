/*
 * Swing form with a single interlace checkbox that maps to and from a Properties set with type
 * "gif" and key "interlaced". The panel is built lazily on the first getComponent or setProperties
 * call. setProperties raises the updating flag so that its own changes to the checkbox are not
 * reported to the listener. A user click fires actionPerformed, which notifies the one registered
 * listener.
 */
package com.torvibex.toolx.image.ext.standard;

import com.torvibex.tool.image.WriteOptionsEditor;
import com.torvibex.tool.image.WriteOptionsEditorListener;
import com.torvibex.tool.layout.HorizontalLayout;
import com.torvibex.tool.layout.VerticalLayout;
import com.torvibex.tool.setting.Settings;
import com.torvibex.tool.ui.OrbitComponents;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Form to set the GIF write parameters
 *
 */
public class GIFWriteOptionsEditor
     implements WriteOptionsEditor, ActionListener
{
    
/////////////////////////////////////////////////////////////
//
// ATTRIBUTES
//
/////////////////////////////////////////////////////////////

private JCheckBox interlaceBox;

private JLabel label;

private JComponent component;

private WriteOptionsEditorListener listener;

/**
 * True only while setProperties is applying values; actionPerformed checks it to tell programmatic
 * changes from user clicks.
 */
private boolean updating;

    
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
    JComponent line;

    line = OrbitComponents.createPanel(new HorizontalLayout());
    
    {
	this.label = OrbitComponents.createLabel(
	
		Settings.getLanguage("toolx.label.interlace.text", "Interlace")+" : ");
	this.label.setToolTipText(
	
		Settings.getLanguage("toolx.label.interlace.tooltip", 
		
			"Should we write an interlaced (progressive) GIF image ?"));
		
	line.add(this.label, HorizontalLayout.place(5, 0.5f));
    }
    
    {
	// Starts checked, so a form shown before any setProperties call offers interlaced output.
	this.interlaceBox = new JCheckBox((String)null, true);
	this.interlaceBox.addActionListener(this);
	
        line.add(this.interlaceBox, HorizontalLayout.place(15, 0.5f));
    }
    
    
    JComponent north = OrbitComponents.createPanel(new VerticalLayout());
    north.add(line, VerticalLayout.place(0, true));
    
    
    this.component = OrbitComponents.createPanel(new HorizontalLayout());
    this.component.add(north, HorizontalLayout.place(0, 0.0f));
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
    
    String out = properties.getProperty("interlaced", null);
    // A missing key reads as not interlaced, and so does any value other than "true" in any letter
    // case.
    if ( out == null ) out = "false";

    this.interlaceBox.setSelected(out.equalsIgnoreCase("true"));
    
    // State change exit
    
    this.updating = false;
}

/**
 * Reads the checkbox directly, so the form must have been built through getComponent or
 * setProperties first.
 */
public Properties getProperties()
{
    Properties properties;
    
    properties = new Properties();

    properties.setProperty("type", "gif");
    
    properties.setProperty("interlaced", this.interlaceBox.isSelected() + "");
    
    return properties;
}

public void enabledComponents(boolean ok)
{
    if ( ! ok )
    {
	this.interlaceBox.setEnabled(false);
	this.label.setEnabled(false);
    }
    else
    {
	this.interlaceBox.setEnabled(true);
	this.label.setEnabled(true);
    }
}

// Action event

public void actionPerformed(ActionEvent e)
{
    // Drops events raised while setProperties is changing the checkbox, so loading values never
    // reports a change.
    if ( this.updating ) return;
    
    if ( e.getSource() == this.interlaceBox )
    {
	if ( this.listener != null )
	{
	    this.listener.propertyChanged(this);
	}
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
