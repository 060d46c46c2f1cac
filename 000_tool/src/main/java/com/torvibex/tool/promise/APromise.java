package com.torvibex.tool.promise;

import java.util.ArrayList;

/**
 * The result of an asynchronous operation: it is resolved with a value or rejected with a reason once, and
 * meanwhile callbacks can be chained with then() or a thread can block in waitFor().
 *
 * @param <T> the type of the value
 */
public class APromise<T> {

    /**
     * A callback run with the value (or with the rejection reason) of a promise.
     *
     * @param <T> the type of the value received
     * @param <R> the type of the value returned to the promise made by then()
     */
    public interface Fulfill<T, R> {

        /** Handles the value and returns the value of the next promise. */
        R fulfilled(T value) throws Exception;
    }

    private static final int PENDING = 0, RESOLVED = 1, REJECTED = 2;

    private int state = PENDING;
    private T value;
    private String reason;
    private final ArrayList<Runnable> callbacks = new ArrayList<>();

    /** Creates a pending promise. */
    public APromise() {
    }

    /** Returns a promise already resolved with a value. */
    public static <T> APromise<T> promise(T value) {
        APromise<T> p = new APromise<>();
        p.resolve(value);
        return p;
    }

    /**
     * Returns a promise resolved with the values of all the promises (in order) once they are all resolved,
     * or rejected as soon as one of them is.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static APromise<Object[]> all(ArrayList<APromise> promises) {
        APromise<Object[]> all = new APromise<>();
        Object[] values = new Object[promises.size()];
        int[] left = {promises.size()};
        if (left[0] == 0) all.resolve(values);
        for (int i = 0; i < values.length; i++) {
            final int index = i;
            APromise<Object> p = promises.get(i);
            p.then(v -> {
                synchronized (values) {
                    values[index] = v;
                    if (--left[0] == 0) all.resolve(values);
                }
                return null;
            }, r -> {
                all.reject(r);
                return null;
            });
        }
        return all;
    }

    /** Resolves the promise (ignored if it is already settled) and runs the callbacks. */
    public void resolve(T result) {
        settle(RESOLVED, result, null);
    }

    /** Rejects the promise (ignored if it is already settled) and runs the callbacks. */
    public void reject(String why) {
        settle(REJECTED, null, why);
    }

    private void settle(int newState, T result, String why) {
        ArrayList<Runnable> run;
        synchronized (this) {
            if (state != PENDING) return;
            state = newState;
            value = result;
            reason = why;
            run = new ArrayList<>(callbacks);
            callbacks.clear();
            notifyAll();
        }
        for (Runnable r : run) r.run();
    }

    /**
     * Runs a callback when the promise is resolved (or the rejection callback when it is rejected), at once if
     * it already is. Returns a promise of the callback's result; it is rejected when the callback throws, or
     * with the same reason when this promise is rejected and there is no rejection callback.
     */
    public <R> APromise<R> then(Fulfill<T, R> onResolved, Fulfill<String, R> onRejected) {
        APromise<R> next = new APromise<>();
        Runnable r = () -> {
            try {
                if (state == RESOLVED) {
                    next.resolve(onResolved == null ? null : onResolved.fulfilled(value));
                } else if (onRejected != null) {
                    next.resolve(onRejected.fulfilled(reason));
                } else {
                    next.reject(reason);
                }
            } catch (Exception e) {
                next.reject(e.toString());
            }
        };
        synchronized (this) {
            if (state == PENDING) {
                callbacks.add(r);
                return next;
            }
        }
        r.run();
        return next;
    }

    /** Blocks until the promise is settled; returns the value, or throws when it was rejected. */
    public synchronized T waitFor() throws Exception {
        while (state == PENDING) wait();
        if (state == REJECTED) throw new Exception("Promise rejected: " + reason);
        return value;
    }
}
