package com.torvibex.tool.network;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.test.TestResult;
import java.util.Arrays;

/**
 * The reply to a RunTestRequest: the test results.
 */
public final class RunTestReply implements I_DataObject {

    private static final DataPropertyDefinition resultsDefinition =
            new DataPropertyDefinition("Results", "r", TestResult.class.getName(), true);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {resultsDefinition}, null, null);

    private TestResult[] results;

    /** Create a test reply. */
    public RunTestReply(TestResult[] results) {
        this.results = results;
    }

    /** Create the object from an initializer. */
    public RunTestReply(I_DataObjectInitializer initializer) throws Exception {
        initializer.setPropertyValues(this);
    }

    /** Return the property definitions. */
    public final DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** Give the value of a property to the setter. */
    public final void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (definition == resultsDefinition) setter.setObjectArray(results);
        else throw new PropertyNotFoundException(definition);
    }

    /** Set the value of a property from the getter. */
    public final void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (definition == resultsDefinition) results = toResults(getter.getObjectArray());
        else throw new PropertyNotFoundException(definition);
    }

    /** Return the objects of an object array as test results. */
    private static TestResult[] toResults(I_DataObject[] objects) {
        return (objects == null) ? null : Arrays.copyOf(objects, objects.length, TestResult[].class);
    }
}
