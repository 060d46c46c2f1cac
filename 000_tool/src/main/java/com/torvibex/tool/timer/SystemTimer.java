package com.torvibex.tool.timer;

/**
 * Shared timers of the process.
 */
public final class SystemTimer {

    private static Timer timer5;

    private SystemTimer() {
    }

    /** Returns the shared timer that fires every 5 seconds (started on first use). */
    public static synchronized Timer getTimer5() {
        if (timer5 == null) {
            timer5 = new Timer(5000, "SystemTimer5");
            timer5.start();
        }
        return timer5;
    }
}
