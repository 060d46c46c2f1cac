package com.torvibex.tool.dataobject;

/**
 * Receives the value of a property from a data object (I_DataObject.getPropertyValue calls the method that
 * fits the property type).
 */
public interface I_PropertyValueSetter {

    /** Sets a data object value (may be null). */
    void setObject(I_DataObject value);

    /** Sets a data object array value (may be null). */
    void setObjectArray(I_DataObject[] value);

    /** Sets a string value (may be null). */
    void setString(String value);

    /** Sets a string array value (may be null). */
    void setStringArray(String[] value);

    /** Sets a byte value. */
    void setByte(byte value);

    /** Sets a long value. */
    void setLong(long value);
}
