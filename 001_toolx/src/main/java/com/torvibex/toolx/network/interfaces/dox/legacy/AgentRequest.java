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
 * Legacy request to an agent (sent by old clients): type 1 checks the agent, 2 loads a service; 3 (create object) and 4 (destroy object) are no longer supported.
 */
public final class AgentRequest implements I_DataObject
{

    private static final DataPropertyDefinition typeDefinition =
            new DataPropertyDefinition("Type", "t", "byte", false);
    private static final DataPropertyDefinition shareNameDefinition =
            new DataPropertyDefinition("ShareName", "sn", "java.lang.String", false);
    private static final DataPropertyDefinition classNameDefinition =
            new DataPropertyDefinition("ClassName", "cn", "java.lang.String", false);
    private static final DataPropertyDefinition parametersDefinition =
            new DataPropertyDefinition("Parameters", "p", "java.lang.String", true);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {typeDefinition, shareNameDefinition, classNameDefinition, parametersDefinition}, null, null);

    private byte type;
    private String shareName;
    private String className;
    private String[] parameters;

    /** Create an agent request. */
    public AgentRequest(byte type, String shareName, String className, String[] parameters)
    {
        this.type = type;
        this.shareName = shareName;
        this.className = className;
        this.parameters = parameters;
    }

    /** Create the object from an initializer. */
    public AgentRequest(I_DataObjectInitializer initializer) throws Exception
    {
        initializer.setPropertyValues(this);
    }

    /** Get the request type. */
    public final byte getType()
    {
        return type;
    }

    /** Get the service (share) name. */
    public final String getShareName()
    {
        return shareName;
    }

    /** Get the class name of the service provider. */
    public final String getClassName()
    {
        return className;
    }

    /** Get the "key=value" start parameters. */
    public final String[] getParameters()
    {
        return parameters;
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
        else if (definition == shareNameDefinition) setter.setString(shareName);
        else if (definition == classNameDefinition) setter.setString(className);
        else if (definition == parametersDefinition) setter.setStringArray(parameters);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException
    {
        if (definition == typeDefinition) type = getter.getByte();
        else if (definition == shareNameDefinition) shareName = getter.getString();
        else if (definition == classNameDefinition) className = getter.getString();
        else if (definition == parametersDefinition) parameters = getter.getStringArray();
        else throw new PropertyNotFoundException(definition);
    }
}
