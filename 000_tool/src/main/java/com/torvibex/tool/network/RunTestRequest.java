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
 * A request to run the tests of a server whose names match a mask (answered with a RunTestReply).
 */
public final class RunTestRequest implements I_DataObject {

    private static final DataPropertyDefinition testMaskDefinition =
            new DataPropertyDefinition("TestMask", "tm", "java.lang.String", false);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {testMaskDefinition}, null, null);

    private String testMask;

    /** Create the object from an initializer. */
    public RunTestRequest(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /** Return the test mask. */
    public final String getTestMask() {
        return testMask;
    }

    /** Return the property definitions. */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == testMaskDefinition) setter.setString(testMask);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == testMaskDefinition) testMask = getter.getString();
        else throw new PropertyNotFoundException(definition);
    }
}
