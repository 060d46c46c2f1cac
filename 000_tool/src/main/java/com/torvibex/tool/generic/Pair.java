package com.torvibex.tool.generic;

/**
 * Two values.
 *
 * @param <A> the type of the first value
 * @param <B> the type of the second value
 */
public class Pair<A, B> {

    private final A element0;
    private final B element1;

    /** Creates a pair. */
    public Pair(A element0, B element1) {
        this.element0 = element0;
        this.element1 = element1;
    }

    /** Returns the first value. */
    public A getElement0() {
        return element0;
    }

    /** Returns the second value. */
    public B getElement1() {
        return element1;
    }
}
