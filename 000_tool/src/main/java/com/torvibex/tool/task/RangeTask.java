package com.torvibex.tool.task;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs work over a range of indices in parallel: the range is split into one part per processor, and run()
 * returns when every part is done.
 */
public final class RangeTask {

    private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RangeTask");
        t.setDaemon(true);
        return t;
    });

    private RangeTask() {
    }

    /**
     * Runs a runner over [from, to) in parallel parts and waits for all of them; an exception of a part is
     * thrown again (unchecked). from &gt;= to does nothing.
     */
    public static void run(String name, int from, int to, RangeTaskRunner runner) {
        if (from >= to) return;
        int parts = Math.min(Runtime.getRuntime().availableProcessors(), to - from);
        ArrayList<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < parts; i++) {
            int a = from + (int) ((long) (to - from) * i / parts);
            int b = from + (int) ((long) (to - from) * (i + 1) / parts);
            futures.add(pool.submit(() -> runner.runTask(a, b)));
        }
        RuntimeException failure = null;
        for (Future<?> f : futures) {
            try {
                f.get();
            } catch (ExecutionException e) {
                Throwable c = e.getCause();
                if (failure == null) {
                    failure = (c instanceof RuntimeException) ? (RuntimeException) c
                            : new RuntimeException("RangeTask : " + name + " failed", c);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException("RangeTask : " + name + " interrupted", e);
            }
        }
        if (failure != null) throw failure;
    }
}
