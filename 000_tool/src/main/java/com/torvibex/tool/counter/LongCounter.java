package com.torvibex.tool.counter;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A thread-safe long counter that advances by a fixed step.
 */
public class LongCounter {

    private final AtomicLong value;
    private final long step;

    /** Creates a counter with a start value and a step. */
    public LongCounter(long start, long step) {
        value = new AtomicLong(start);
        this.step = step;
    }

    /** Returns the current value and advances the counter by its step. */
    public long next() {
        return value.getAndAdd(step);
    }

    /** Adds an amount; returns the new value. */
    public long add(long amount) {
        return value.addAndGet(amount);
    }

    /** Returns the current value. */
    public long get() {
        return value.get();
    }
}
