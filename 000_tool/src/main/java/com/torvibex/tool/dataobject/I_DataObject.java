package com.torvibex.tool.dataobject;

/**
 * An object that declares its properties once (getPropertyDefinitions) and can be written and read by any
 * data object writer/reader (binary, data key). A reader instantiates the class by name through its public
 * constructor taking an I_DataObjectInitializer.
 */
public interface I_DataObject {

    /** Returns the property definitions of this object. */
    DataPropertyDefinitionList getPropertyDefinitions();

    /** Passes the value of a property to the setter. */
    void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException;

    /** Sets the value of a property from the getter. */
    void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException;
}
