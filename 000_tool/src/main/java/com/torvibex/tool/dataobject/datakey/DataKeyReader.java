package com.torvibex.tool.dataobject.datakey;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.PropertyValue;

/**
 * Creates data objects from data keys written by DataKeyWriter (or by hand, e.g. an XML request
 * {@code <Request><class>...CheckRequest</class></Request>}). Property children are matched by name or short
 * name, case-insensitively; a missing child leaves the property unset. Text values are converted to the type
 * of the property.
 */
public final class DataKeyReader {

    private DataKeyReader() {
    }

    /**
     * Creates the object described by a key.
     *
     * @param key the key
     * @param className the class to create when the key has no "class" child (null: the child is required)
     */
    public static I_DataObject create(DataKey key, String className) throws Exception {
        String name = key.getChildValue(DataKeyWriter.CLASS_KEY, className);
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("DataKeyReader : Key '" + key.getName() + "' names no class");
        }
        return PropertyValue.createObject(name.trim(), object -> {
            DataPropertyDefinitionList list = object.getPropertyDefinitions();
            for (int i = 0; i < list.getCount(); i++) {
                DataPropertyDefinition d = list.get(i);
                DataKey child = key.getChild(d.getName());
                if (child == null) child = key.getChild(d.getShortName());
                if (child != null) object.setPropertyValue(d, new PropertyValue(toValue(d, child)));
            }
        });
    }

    private static boolean isObjectType(String typeName) {
        switch (typeName) {
            case "java.lang.String": case "boolean": case "byte": case "int": case "long": case "double":
                return false;
            default:
                return true;
        }
    }

    private static Object toValue(DataPropertyDefinition d, DataKey k) throws Exception {
        boolean object = isObjectType(d.getTypeName());
        if (!d.isArray() || d.getTypeName().equals("byte")) {
            return object ? create(k, d.getTypeName()) : k.getValue();
        }
        DataKey[] items = k.getChildren(DataKeyWriter.ITEM_KEY);
        Object[] a = object ? new I_DataObject[items.length] : new String[items.length];
        for (int i = 0; i < items.length; i++) {
            if (!object) {
                a[i] = items[i].getValue();
            } else if (items[i].getChildCount() > 0) {
                a[i] = create(items[i], d.getTypeName());
            }
        }
        return a;
    }
}
