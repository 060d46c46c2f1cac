package com.torvibex.tool.http;

/**
 * An HTTP protocol version.
 */
public enum HTTPVersion {

    /** HTTP/1.1 */
    V1_1("HTTP/1.1");

    private final String text;

    private HTTPVersion(String text) {
        this.text = text;
    }

    /** Return the version as written in a status line (e.g. "HTTP/1.1"). */
    public final String toString() {
        return text;
    }
}
