package com.torvibex.tool.mutable;

/**
 * A mutable double (for results passed back through a parameter).
 */
public class MDouble {

    private volatile double value;

    /** Creates the holder. */
    public MDouble(double value) {
        this.value = value;
    }

    /** Returns the value. */
    public double get() {
        return value;
    }

    /** Sets the value. */
    public void set(double value) {
        this.value = value;
    }
}
