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
 * The reply to a RunServiceRequest: the reply object of the service.
 */
public final class RunServiceReply implements I_DataObject {

    private static final DataPropertyDefinition replyObjectDefinition =
            new DataPropertyDefinition("ReplyObject", "ro", I_DataObject.class.getName(), false);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {replyObjectDefinition}, null, null);

    private I_DataObject replyObject;

    /** Create a run reply. */
    public RunServiceReply(I_DataObject replyObject) {
        this.replyObject = replyObject;
    }

    /** Create the object from an initializer. */
    public RunServiceReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /** Return the reply object (may be null). */
    public final I_DataObject getReplyObject() {
        return replyObject;
    }

    /** Return the property definitions. */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == replyObjectDefinition) setter.setObject(replyObject);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == replyObjectDefinition) replyObject = getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }
}
