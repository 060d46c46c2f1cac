/*
 * Carries an exception over a connection as two string properties, the class name and the message.
 * Generic readers and writers such as BinaryWriter and BinaryReader reach these through
 * getPropertyValue and setPropertyValue. The initializer constructor rebuilds an instance by
 * having the initializer call setPropertyValue. Definitions are matched by identity against the
 * two static constants, so any other instance is reported as not found. All instances share one
 * static definition list.
 */
package com.torvibex.tool.dataobject.standard;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;

/**
 * A data object that reports an exception (its class name and message) to the other side of a connection.
 */
public final class ExceptionDataObject implements I_DataObject {

    /**
     * The short names "ec" and "m" are the keys BinaryWriter stores in the stream.
     */
    private static final DataPropertyDefinition classNameDefinition =
            new DataPropertyDefinition("ExceptionClass", "ec", "java.lang.String", false);
    private static final DataPropertyDefinition messageDefinition =
            new DataPropertyDefinition("Message", "m", "java.lang.String", false);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {classNameDefinition, messageDefinition}, null, null);

    private String exceptionClass;
    private String message;

    /** Creates the object for an exception. */
    public ExceptionDataObject(Exception e) {
        exceptionClass = e.getClass().getName();
        // The message may be null, as with new RuntimeException(); getMessage then shows only the
        // class name.
        message = e.getMessage();
    }

    /** Creates the object from an initializer. */
    public ExceptionDataObject(I_DataObjectInitializer initializer) throws Exception {
        // Both fields start as null; any property the initializer does not set stays null.
        initializer.setPropertyValues(this);
    }

    /** Returns the message: the class name of the exception and its message. */
    public String getMessage() {
        // For java.io.IOException with message "closed" this gives "java.io.IOException: closed";
        // with a null message, just "java.io.IOException".
        return exceptionClass + ((message == null) ? "" : ": " + message);
    }

    /** {@inheritDoc} */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** {@inheritDoc} */
    public void getPropertyValue(DataPropertyDefinition definition, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // This compares references, so a definition with the same names but a different instance
        // throws PropertyNotFoundException.
        if (definition == classNameDefinition) setter.setString(exceptionClass);
        else if (definition == messageDefinition) setter.setString(message);
        else throw new PropertyNotFoundException(definition);
    }

    /** {@inheritDoc} */
    public void setPropertyValue(DataPropertyDefinition definition, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        // With a PropertyValue getter, a Number or Boolean is stored as its text, and any other
        // non-string type raises InvalidPropertyValueException.
        if (definition == classNameDefinition) exceptionClass = getter.getString();
        else if (definition == messageDefinition) message = getter.getString();
        else throw new PropertyNotFoundException(definition);
    }
}
