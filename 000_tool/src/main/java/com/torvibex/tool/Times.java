package com.torvibex.tool;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Time utilities.
 */
public final class Times {
    /** Date and time as {@code yyyy-MM-dd HH:mm:ss}. */
    public static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private Times() {
    }

    /** The current time in seconds. */
    public static double currentTime() {
        return System.currentTimeMillis() / 1000.0;
    }
}
