package com.torvibex.tool.dataobject;

/**
 * Thrown when a property value does not have the type or form the property needs.
 */
public class InvalidPropertyValueException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Creates the exception with a message. */
    public InvalidPropertyValueException(String message) {
        super(message);
    }
}
