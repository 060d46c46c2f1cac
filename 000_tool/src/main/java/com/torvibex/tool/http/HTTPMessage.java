package com.torvibex.tool.http;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * HTTP message helpers.
 */
public final class HTTPMessage {

    private HTTPMessage() {
    }

    /** Return the current time as an HTTP date (RFC 1123, GMT). */
    public static String getHTTPDate() {
        return getHTTPDate(new Date());
    }

    /** Return a time as an HTTP date (RFC 1123, GMT), e.g. "Sun, 06 Nov 1994 08:49:37 GMT". */
    public static String getHTTPDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }
}
