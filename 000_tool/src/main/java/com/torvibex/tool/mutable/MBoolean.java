package com.torvibex.tool.mutable;

/**
 * A mutable boolean (for results passed back through a parameter).
 */
public class MBoolean {

    private volatile boolean value;

    /** Creates the holder. */
    public MBoolean(boolean value) {
        this.value = value;
    }

    /** Returns the value. */
    public boolean get() {
        return value;
    }

    /** Sets the value. */
    public void set(boolean value) {
        this.value = value;
    }
}
