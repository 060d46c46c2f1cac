package com.torvibex.tool;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date parsing.
 */
public final class Dates {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "dd-MM-yyyy", "dd/MM/yyyy", "yyyyMMdd"};
    private static final String[] DATETIME_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "dd-MM-yyyy HH:mm:ss", "dd/MM/yyyy HH:mm:ss"};

    private Dates() {
    }

    /**
     * Parse a date (such as {@code 2024-03-31} or {@code 31/03/2024}); the default when the text is not a date.
     */
    public static Date parseDate(String text, Date defaultValue) {
        return parse(text, DATE_PATTERNS, defaultValue);
    }

    /**
     * Parse a date and time (such as {@code 2024-03-31 12:30:00}), or a date alone; the default
     * when the text is neither.
     */
    public static Date parseDateTime(String text, Date defaultValue) {
        Date date = parse(text, DATETIME_PATTERNS, null);
        return date != null ? date : parse(text, DATE_PATTERNS, defaultValue);
    }

    private static Date parse(String text, String[] patterns, Date defaultValue) {
        text = text.trim();
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return defaultValue;
    }
}
