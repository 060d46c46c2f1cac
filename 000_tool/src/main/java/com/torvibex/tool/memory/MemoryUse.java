/*
 * Holds one node of a tree of memory figures (a name, bytes used, committed and maximum, and child
 * nodes), prints the tree as indented lines, and exposes its fields as data-object properties. The
 * static definitions drive both property directions: getPropertyValue hands each field to a
 * setter, and setPropertyValue fills it from a getter. The parts array is rebuilt with a type
 * check on each element.
 */
package com.torvibex.tool.memory;

import com.torvibex.tool.dataobject.DataPropertyDefinition;
import com.torvibex.tool.dataobject.DataPropertyDefinitionList;
import com.torvibex.tool.dataobject.I_DataObject;
import com.torvibex.tool.dataobject.I_DataObjectInitializer;
import com.torvibex.tool.dataobject.I_PropertyValueGetter;
import com.torvibex.tool.dataobject.I_PropertyValueSetter;
import com.torvibex.tool.dataobject.InvalidPropertyValueException;
import com.torvibex.tool.dataobject.PropertyNotFoundException;
import com.torvibex.tool.message.Message;

/**
 * The memory used by a part of the process (bytes used, committed and the maximum, -1 if undefined), with
 * the parts it consists of.
 */
public final class MemoryUse implements I_DataObject {

    /**
     * The get and set methods match these definitions by reference, so only these exact instances,
     * as listed in definitions, reach the fields.
     */
    private static final DataPropertyDefinition nameDef =
            new DataPropertyDefinition("Name", "n", "java.lang.String", false);
    private static final DataPropertyDefinition usedDef = new DataPropertyDefinition("Used", "u", "long", false);
    private static final DataPropertyDefinition committedDef =
            new DataPropertyDefinition("Committed", "c", "long", false);
    private static final DataPropertyDefinition maxDef = new DataPropertyDefinition("Max", "m", "long", false);
    /**
     * This is the only definition whose last argument is true, and the only property passed as an
     * object array.
     */
    private static final DataPropertyDefinition partsDef =
            new DataPropertyDefinition("Parts", "p", MemoryUse.class.getName(), true);
    private static final DataPropertyDefinitionList definitions = new DataPropertyDefinitionList(0,
            new DataPropertyDefinition[] {nameDef, usedDef, committedDef, maxDef, partsDef}, null, null);

    private String name;
    private long used;
    private long committed;
    private long max;
    private MemoryUse[] parts;

    /** Creates a record. */
    public MemoryUse(String name, long used, long committed, long max, MemoryUse[] parts) {
        this.name = name;
        this.used = used;
        this.committed = committed;
        this.max = max;
        this.parts = parts;
    }

    /** Creates a record from an initializer. */
    public MemoryUse(I_DataObjectInitializer initializer) throws Exception {
        // The fields stay at their defaults (null, 0) until the initializer sets them through
        // setPropertyValue.
        initializer.setPropertyValues(this);
    }

    private static String mb(long bytes) {
        // A negative value prints as "-". Otherwise the shift by 20 divides by 1048576 and drops
        // the remainder: for example, 3500000 bytes gives "3MB".
        return (bytes < 0) ? "-" : (bytes >> 20) + "MB";
    }

    /** Prints the record and its parts (indented further), one line each, indented by a number of spaces. */
    public void print(int indent) {
        Message.print("MemoryUse", " ".repeat(indent) + name + " : " + mb(used) + " used, " + mb(committed) + " committed, "
                + mb(max) + " max");
        // A null parts array ends the recursion, and each level adds 2 spaces of indent.
        if (parts != null) {
            for (MemoryUse p : parts) p.print(indent + 2);
        }
    }

    /** {@inheritDoc} */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** {@inheritDoc} */
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        // Any definition other than these five throws PropertyNotFoundException.
        if (d == nameDef) setter.setString(name);
        else if (d == usedDef) setter.setLong(used);
        else if (d == committedDef) setter.setLong(committed);
        else if (d == maxDef) setter.setLong(max);
        else if (d == partsDef) setter.setObjectArray(parts);
        else throw new PropertyNotFoundException(d);
    }

    /** {@inheritDoc} */
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (d == nameDef) name = getter.getString();
        else if (d == usedDef) used = getter.getLong();
        else if (d == committedDef) committed = getter.getLong();
        else if (d == maxDef) max = getter.getLong();
        else if (d == partsDef) {
            I_DataObject[] a = getter.getObjectArray();
            // A null array leaves parts null. Otherwise a new array of the same length is filled
            // in the loop.
            parts = (a == null) ? null : new MemoryUse[a.length];
            for (int i = 0; a != null && i < a.length; i++) {
                // A null element is copied as null. Any element that is not a MemoryUse stops the
                // copy with InvalidPropertyValueException.
                if (a[i] != null && !(a[i] instanceof MemoryUse)) {
                    throw new InvalidPropertyValueException("Not a MemoryUse: " + a[i]);
                }
                parts[i] = (MemoryUse) a[i];
            }
        } else throw new PropertyNotFoundException(d);
    }
}
