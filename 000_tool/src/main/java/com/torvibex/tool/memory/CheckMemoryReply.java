/*
 * Carries one MemoryUse as a data object with a single property, MemoryUse (short name mu), so an
 * I_DataObjectInitializer can fill it and the property getter and setter can read and write it.
 * Both accessors recognise the property by identity with the shared static definition, not by
 * name.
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

/**
 * The memory use of a server, the reply to a CheckMemoryRequest.
 */
public final class CheckMemoryReply implements I_DataObject {

    /**
     * getPropertyValue and setPropertyValue compare with this instance by ==, so any other
     * definition object is refused, even one with the same name.
     */
    private static final DataPropertyDefinition useDef =
            new DataPropertyDefinition("MemoryUse", "mu", MemoryUse.class.getName(), false);
    private static final DataPropertyDefinitionList definitions =
            new DataPropertyDefinitionList(0, new DataPropertyDefinition[] {useDef}, null, null);

    private MemoryUse use;

    /** Creates a reply. */
    public CheckMemoryReply(MemoryUse use) {
        this.use = use;
    }

    /** Creates a reply from an initializer. */
    public CheckMemoryReply(I_DataObjectInitializer initializer) throws Exception {
        // The field stays null unless the initializer sets it through setPropertyValue.
        initializer.setPropertyValues(this);
    }

    /** {@inheritDoc} */
    public DataPropertyDefinitionList getPropertyDefinitions() {
        return definitions;
    }

    /** {@inheritDoc} */
    public void getPropertyValue(DataPropertyDefinition d, I_PropertyValueSetter setter)
            throws PropertyNotFoundException {
        if (d == useDef) setter.setObject(use);
        else throw new PropertyNotFoundException(d);
    }

    /** {@inheritDoc} */
    public void setPropertyValue(DataPropertyDefinition d, I_PropertyValueGetter getter)
            throws PropertyNotFoundException, InvalidPropertyValueException {
        if (d != useDef) throw new PropertyNotFoundException(d);
        I_DataObject o = getter.getObject();
        // Null is accepted and clears the value; any other type is refused before the cast could
        // fail.
        if (o != null && !(o instanceof MemoryUse)) throw new InvalidPropertyValueException("Not a MemoryUse: " + o);
        use = (MemoryUse) o;
    }
}
