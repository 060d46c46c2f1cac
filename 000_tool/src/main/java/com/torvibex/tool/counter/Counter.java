package com.torvibex.tool.counter;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread-safe int counter that advances by a fixed step.
 */
public class Counter {

    private final AtomicInteger value;
    private final int step;

    /** Creates a counter with a start value and a step. */
    public Counter(int start, int step) {
        value = new AtomicInteger(start);
        this.step = step;
    }

    /** Returns the current value and advances the counter by its step. */
    public int next() {
        return value.getAndAdd(step);
    }

    /** Adds an amount; returns the new value. */
    public int add(int amount) {
        return value.addAndGet(amount);
    }

    /** Returns the current value. */
    public int get() {
        return value.get();
    }
}
