package com.torvibex.tool.dataobject;

/**
 * Gives the value of a property to a data object (I_DataObject.setPropertyValue calls the method that fits
 * the property type).
 */
public interface I_PropertyValueGetter {

    /** Returns a data object value (may be null). */
    I_DataObject getObject() throws InvalidPropertyValueException;

    /** Returns a data object array value (may be null). */
    I_DataObject[] getObjectArray() throws InvalidPropertyValueException;

    /** Returns a string value (may be null). */
    String getString() throws InvalidPropertyValueException;

    /** Returns a string array value (may be null). */
    String[] getStringArray() throws InvalidPropertyValueException;

    /** Returns a byte value. */
    byte getByte() throws InvalidPropertyValueException;

    /** Returns a long value. */
    long getLong() throws InvalidPropertyValueException;
}
