package com.torvibex.tool.dataobject.datakey;

import java.util.Base64;

import com.torvibex.tool.datakey.DataKey;
import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.PropertyValue;

/**
 * Writes a data object into a data key: a child "class" holding the class name, then one child per property
 * named after it (a null value writes no child). Arrays hold one "item" child per element; nested objects are
 * written the same way; byte arrays as Base64 text. DataKeyReader reads it back.
 */
public final class DataKeyWriter {

    /** The name of the child key that holds the class name of the object. */
    public static final String CLASS_KEY = "class";

    /** The name of the child keys that hold the elements of an array. */
    public static final String ITEM_KEY = "item";

    private DataKeyWriter() {
    }

    /** Adds the class name and the properties of an object as children of a key. */
    public static void addProperties(I_DataObject object, DataKey key) throws Exception {
        key.addChild(new DataKey(CLASS_KEY, object.getClass().getName()));
        DataPropertyDefinitionList list = object.getPropertyDefinitions();
        for (int i = 0; i < list.getCount(); i++) {
            DataPropertyDefinition d = list.get(i);
            Object v = PropertyValue.get(object, d);
            if (v != null) key.addChild(toKey(d.getName(), v));
        }
    }

    private static DataKey toKey(String name, Object v) throws Exception {
        if (v instanceof I_DataObject) {
            DataKey k = new DataKey(name, "");
            addProperties((I_DataObject) v, k);
            return k;
        }
        if (v instanceof Object[]) {
            DataKey k = new DataKey(name, "");
            for (Object e : (Object[]) v) k.addChild(e == null ? new DataKey(ITEM_KEY, "") : toKey(ITEM_KEY, e));
            return k;
        }
        if (v instanceof byte[]) return new DataKey(name, Base64.getEncoder().encodeToString((byte[]) v));
        return new DataKey(name, v.toString());
    }
}
