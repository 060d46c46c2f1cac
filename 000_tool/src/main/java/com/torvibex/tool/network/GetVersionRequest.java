package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A request for the software version of a server (answered with a GetVersionReply).
 */
public final class GetVersionRequest implements I_DataObject {

    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {}, null, null);

    /** Create the object from an initializer. */
    public GetVersionRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /** Return the property definitions. */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        throw new PropertyNotFoundException(definition);
    }
}
