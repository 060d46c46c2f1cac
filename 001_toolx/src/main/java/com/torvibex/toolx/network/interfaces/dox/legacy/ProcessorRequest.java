package com.torvibex.toolx.network.interfaces.dox.legacy;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * Legacy request to run a request object on a service (answered with a ProcessorReply).
 */
public final class ProcessorRequest implements I_DataObject
{

    private static final DataPropertyDefinition shareNameDefinition =
            new DataPropertyDefinition("ShareName", "sn", "java.lang.String", false);
    private static final DataPropertyDefinition requestObjectDefinition =
            new DataPropertyDefinition("RequestObject", "ro", I_DataObject.class.getName(), false);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {shareNameDefinition, requestObjectDefinition}, null, null);

    private String shareName;
    private I_DataObject requestObject;

    /** Create a processor request. */
    public ProcessorRequest(String shareName, I_DataObject requestObject)
    {
        this.shareName = shareName;
        this.requestObject = requestObject;
    }

    /** Create the object from an initializer. */
    public ProcessorRequest(I_DataObjectInitializer initializer) throws Exception
    {
        initializer.setPropertyValues(this);
    }

    /** Get the service (share) name. */
    public final String getShareName()
    {
        return shareName;
    }

    /** Get the request object. */
    public final I_DataObject getRequestObject()
    {
        return requestObject;
    }

    /** Return the property definitions. */
    public final DataPropertyDefinitionList getPropertyDefinitions()
    {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException
    {
        if (definition == shareNameDefinition) setter.setString(shareName);
        else if (definition == requestObjectDefinition) setter.setObject(requestObject);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (definition == shareNameDefinition) shareName = getter.getString();
        else if (definition == requestObjectDefinition) requestObject = getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }
}
