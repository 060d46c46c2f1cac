package com.torvibex.tool.http.streams;

import com.torvibex.tool.http.HTTPVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the header of an HTTP response: the status line and the header lines.
 */
public final class ResponseHeaderWriter {

    private StringBuilder header = new StringBuilder(256);

    /** Start a response with the given version and status code. */
    public ResponseHeaderWriter(HTTPVersion version, int statusCode) {
        header.append(version).append(' ').append(statusCode).append(' ').append(getReason(statusCode)).append("\r\n");
    }

    /** Return the reason phrase of a status code. */
    private static String getReason(int code) {
        switch (code) {
            case 101: return "Switching Protocols";
            case 200: return "OK";
            case 301: return "Moved Permanently";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 500: return "Internal Server Error";
            case 503: return "Service Unavailable";
            default: return "Status " + code;
        }
    }

    /** Add a header line; a null value adds nothing. */
    public final void addHeaderLine(String name, String value) {
        if (value == null) return;
        header.append(name).append(": ").append(value).append("\r\n");
    }

    /** Write the header (ended by an empty line) to a stream. */
    public final void write(OutputStream output) throws IOException {
        output.write((header.toString() + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }
}
