/*
 * A request with no properties: any property get or set throws PropertyNotFoundException, and the
 * constructor just runs the initializer.
 */
package com.torvibex.tool.memory;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Asks a server for its memory use (answered with a CheckMemoryReply). It has no properties.
 */
public final class CheckMemoryRequest implements I_DataObject {

    /**
     * Holds nothing per instance, so all requests share this empty list.
     */
    private static final DataPropertyDefinitionList definitions =
            new DataPropertyDefinitionList(0, new DataPropertyDefinition[0], null, null);

    /** Creates a request from an initializer. */
    public CheckMemoryRequest(I_DataObjectInitializer initializer) throws Exception {
        // If the initializer tries to set any property, setPropertyValue throws.
        initializer.setPropertyValues(this);
    }

    /** {@inheritDoc} */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** {@inheritDoc} */
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // No definition matches, so every one is refused.
        throw new PropertyNotFoundException(d);
    }

    /** {@inheritDoc} */
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter)
            throws PropertyNotFoundException {
        throw new PropertyNotFoundException(d);
    }
}
