package com.torvibex.tool.image;

/**
 * Counts the pixels written out of a total and estimates the time left.
 */
public final class WriteProgress {
    private final long total;
    private final long start;
    private long done;

    /** Starts counting towards total pixels. */
    public WriteProgress(long total) {
        this.total = total;
        this.start = System.currentTimeMillis();
    }

    /** Adds pixels written. */
    public synchronized void update(int pixels) {
        this.done += pixels;
    }

    /** Estimated seconds left, from the rate so far (0 before the first pixel). */
    public synchronized double getTimeToDo() {
        if (this.done <= 0) {
            return 0;
        }
        double elapsed = (System.currentTimeMillis() - this.start) / 1000.0;
        return elapsed * Math.max(0, this.total - this.done) / this.done;
    }

    /** Formats seconds as h:mm:ss. */
    public static String time(double seconds) {
        long s = Math.round(seconds);
        return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }
}
