package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A data object without properties (the base of the requests and replies that carry no data).
 */
abstract class EmptyDataObject implements I_DataObject {

    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {}, null, null);

    /** Return the property definitions. */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        throw new PropertyNotFoundException(definition);
    }
}
