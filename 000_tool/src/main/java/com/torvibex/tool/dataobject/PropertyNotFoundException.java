package com.torvibex.tool.dataobject;

/**
 * Thrown when a data object does not hold the property it is asked for.
 */
public class PropertyNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Creates the exception for a definition. */
    public PropertyNotFoundException(DataPropertyDefinition definition) {
        super("Property not found: " + definition);
    }
}
