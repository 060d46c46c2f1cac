package com.torvibex.tool.dataobject;

import java.lang.reflect.InvocationTargetException;

import com.torvibex.tool.Classes;

/**
 * Holds one property value while a writer takes it from a data object (as setter) or a reader gives it to one
 * (as getter). A getter converts text (as read from a data key) to the type asked for.
 */
public final class PropertyValue implements I_PropertyValueSetter, I_PropertyValueGetter {

    private Object value;

    /** Creates an empty holder (a setter for a writer). */
    public PropertyValue() {
    }

    /** Creates a holder of a value (a getter for a reader). */
    public PropertyValue(Object value) {
        this.value = value;
    }

    /** Takes the value of a property of an object. */
    public static Object get(I_DataObject object, DataPropertyDefinition definition)
            throws PropertyNotFoundException {
        PropertyValue v = new PropertyValue();
        object.getPropertyValue(definition, v);
        return v.value;
    }

    /**
     * Creates a data object of a class (old package names mapped by Classes.checkClassName) through its
     * constructor taking an I_DataObjectInitializer.
     */
    public static I_DataObject createObject(String className, I_DataObjectInitializer initializer)
            throws Exception {
        Class<?> c = Class.forName(Classes.checkClassName(className));
        try {
            return (I_DataObject) c.getConstructor(I_DataObjectInitializer.class).newInstance(initializer);
        } catch (InvocationTargetException e) {
            Throwable t = e.getCause();
            if (t instanceof Exception) throw (Exception) t;
            throw e;
        }
    }

    // The setters and getters below are those of I_PropertyValueSetter and I_PropertyValueGetter.

    public void setObject(I_DataObject v) { value = v; }
    public void setObjectArray(I_DataObject[] v) { value = v; }
    public void setString(String v) { value = v; }
    public void setStringArray(String[] v) { value = v; }
    public void setByte(byte v) { value = v; }
    public void setLong(long v) { value = v; }

    private InvalidPropertyValueException invalid(String type) {
        return new InvalidPropertyValueException("Value '" + value + "' is not of type " + type);
    }

    public I_DataObject getObject() throws InvalidPropertyValueException {
        if (value == null || value instanceof I_DataObject) return (I_DataObject) value;
        throw invalid("I_DataObject");
    }

    public I_DataObject[] getObjectArray() throws InvalidPropertyValueException {
        if (value == null) return null;
        if (!(value instanceof Object[])) throw invalid("I_DataObject[]");
        Object[] a = (Object[]) value;
        I_DataObject[] r = new I_DataObject[a.length];
        for (int i = 0; i < a.length; i++) {
            if (a[i] != null && !(a[i] instanceof I_DataObject)) throw invalid("I_DataObject[]");
            r[i] = (I_DataObject) a[i];
        }
        return r;
    }

    public String getString() throws InvalidPropertyValueException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) {
            return (value == null) ? null : value.toString();
        }
        throw invalid("String");
    }

    public String[] getStringArray() throws InvalidPropertyValueException {
        if (value == null) return null;
        if (!(value instanceof Object[])) throw invalid("String[]");
        Object[] a = (Object[]) value;
        String[] r = new String[a.length];
        for (int i = 0; i < a.length; i++) r[i] = (a[i] == null) ? null : a[i].toString();
        return r;
    }

    private Number number(String type) throws InvalidPropertyValueException {
        if (value instanceof Number) return (Number) value;
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                throw invalid(type);
            }
        }
        throw invalid(type);
    }

    public byte getByte() throws InvalidPropertyValueException { return number("byte").byteValue(); }
    public long getLong() throws InvalidPropertyValueException { return number("long").longValue(); }
}
