// Stand-in for the Windows DDE layer: the exception of a failed DDE transaction.
package com.eurotronics.components.dde;

/**
 * A DDE transaction (execute, poke, query) that the server refused or could not serve.
 */
public class DDEException extends Exception {
    /**
     * An exception with the given message.
     */
    public DDEException(String message) {
        super(message);
    }
}
