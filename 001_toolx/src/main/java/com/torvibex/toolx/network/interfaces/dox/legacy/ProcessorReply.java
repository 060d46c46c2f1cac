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
 * Reply to a processor request.<br>
 * <br> Fields are:
 * <ul>
 * <li>The processor reply object</li>
 * </ul>
 */
public final class ProcessorReply
    implements I_DataObject
{
    private static final DataPropertyDefinition replyObjectDefinition = new DataPropertyDefinition
        ("ReplyObject","ro",I_DataObject.class.getName(),false);

    private static final DataPropertyDefinition[] propertyDefinitions = new DataPropertyDefinition[] {
                                                    replyObjectDefinition };

    private I_DataObject replyObject;

    /**
     * Create a new processor reply.
     */
    public ProcessorReply
        (
        I_DataObject replyObject
        )
    {
        this.replyObject = replyObject;
    }

    /**
     * Create a new processor reply by initializing the object from the specified initializer.
     */
    public ProcessorReply
        (
        I_DataObjectInitializer initializer
        )
        throws Exception
    {
        initializer.setPropertyValues(this);
    }

    /**
     * Get the list of properties in this data object.
     */
    public final DataPropertyDefinitionList getPropertyDefinitions()
    {
        return new DataPropertyDefinitionList(0,propertyDefinitions,null,null);
    }

    /**
     * Get the value of a property.
     */
    public final void getPropertyValue
        (
        DataPropertyDefinition definition,
        I_PropertyValueSetter setter
        )
        throws PropertyNotFoundException
    {
        if (definition==replyObjectDefinition)
        {
            setter.setObject(replyObject);
        }
        else
        {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Set the value of a property.
     */
    public final void setPropertyValue
        (
        DataPropertyDefinition definition,
        I_PropertyValueGetter getter
        )
        throws PropertyNotFoundException,
               InvalidPropertyValueException
    {
        if (definition==replyObjectDefinition)
        {
            replyObject = getter.getObject();
        }
        else
        {
            throw new PropertyNotFoundException(definition);
        }
    }

    /**
     * Get the reply object.
     */
    public final I_DataObject getReplyObject()
    {
        return replyObject;
    }

}
