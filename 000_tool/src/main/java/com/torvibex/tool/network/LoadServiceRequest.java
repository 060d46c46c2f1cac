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
 * A request to load a service on a server: its name, the class of its provider and its "key=value" start parameters.
 */
public final class LoadServiceRequest implements I_DataObject {

    private static final DataPropertyDefinition serviceNameDefinition =
            new DataPropertyDefinition("ServiceName", "sn", "java.lang.String", false);
    private static final DataPropertyDefinition classNameDefinition =
            new DataPropertyDefinition("ClassName", "cn", "java.lang.String", false);
    private static final DataPropertyDefinition startParametersDefinition =
            new DataPropertyDefinition("StartParameters", "sp", "java.lang.String", true);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {serviceNameDefinition, classNameDefinition, startParametersDefinition}, null, null);

    private String serviceName;
    private String className;
    private String[] startParameters;

    /** Create a load request. */
    public LoadServiceRequest(String serviceName, String className, String[] startParameters) {
        this.serviceName = serviceName;
        this.className = className;
        this.startParameters = startParameters;
    }

    /** Create the object from an initializer. */
    public LoadServiceRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /** Return the service name. */
    public final String getServiceName() {
        return serviceName;
    }

    /** Return the class name of the service provider. */
    public final String getClassName() {
        return className;
    }

    /** Return the start parameters. */
    public final String[] getStartParameters() {
        return startParameters;
    }

    /** Return the property definitions. */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == serviceNameDefinition) setter.setString(serviceName);
        else if (definition == classNameDefinition) setter.setString(className);
        else if (definition == startParametersDefinition) setter.setStringArray(startParameters);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == serviceNameDefinition) serviceName = getter.getString();
        else if (definition == classNameDefinition) className = getter.getString();
        else if (definition == startParametersDefinition) startParameters = getter.getStringArray();
        else throw new PropertyNotFoundException(definition);
    }
}
