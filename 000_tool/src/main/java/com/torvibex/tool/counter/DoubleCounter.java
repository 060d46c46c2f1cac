package com.torvibex.tool.counter;

/**
 * A thread-safe double accumulator.
 */
public class DoubleCounter {

    private double value;

    /** Creates a counter with a start value. */
    public DoubleCounter(double start) {
        value = start;
    }

    /** Adds an amount; returns the new value. */
    public synchronized double add(double amount) {
        value += amount;
        return value;
    }

    /** Returns the current value. */
    public synchronized double get() {
        return value;
    }
}
