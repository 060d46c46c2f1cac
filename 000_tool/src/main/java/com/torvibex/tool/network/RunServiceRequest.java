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
 * A request to run a request object on a named service of a server.
 */
public final class RunServiceRequest implements I_DataObject {

    private static final DataPropertyDefinition serviceNameDefinition =
            new DataPropertyDefinition("ServiceName", "sn", "java.lang.String", false);
    private static final DataPropertyDefinition requestObjectDefinition =
            new DataPropertyDefinition("RequestObject", "ro", I_DataObject.class.getName(), false);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {serviceNameDefinition, requestObjectDefinition}, null, null);

    private String serviceName;
    private I_DataObject requestObject;

    /** Create a run request. */
    public RunServiceRequest(String serviceName, I_DataObject requestObject) {
        this.serviceName = serviceName;
        this.requestObject = requestObject;
    }

    /** Create the object from an initializer. */
    public RunServiceRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /** Return the service name. */
    public final String getServiceName() {
        return serviceName;
    }

    /** Return the request object. */
    public final I_DataObject getRequestObject() {
        return requestObject;
    }

    /** Return the property definitions. */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == serviceNameDefinition) setter.setString(serviceName);
        else if (definition == requestObjectDefinition) setter.setObject(requestObject);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == serviceNameDefinition) serviceName = getter.getString();
        else if (definition == requestObjectDefinition) requestObject = getter.getObject();
        else throw new PropertyNotFoundException(definition);
    }
}
