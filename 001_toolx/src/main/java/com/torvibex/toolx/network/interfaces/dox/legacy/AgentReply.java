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
 * Legacy reply to an agent request: the type of the request answered.
 */
public final class AgentReply implements I_DataObject
{

    private static final DataPropertyDefinition typeDefinition =
            new DataPropertyDefinition("Type", "t", "byte", false);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {typeDefinition}, null, null);

    private byte type;

    /** Create a new agent reply. */
    public AgentReply(byte type)
    {
        this.type = type;
    }

    /** Create the object from an initializer. */
    public AgentReply(I_DataObjectInitializer initializer) throws Exception
    {
        initializer.setPropertyValues(this);
    }

    /** Get the type of the request answered. */
    public final byte getType()
    {
        return type;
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
        if (definition == typeDefinition) setter.setByte(type);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (definition == typeDefinition) type = getter.getByte();
        else throw new PropertyNotFoundException(definition);
    }
}
