package com.torvibex.tool.http.streams;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the header of an HTTP request (request line and fields) from a stream, leaving the stream
 * at the first byte of the body.
 */
public final class RequestHeaderReader {

    /** The longest header accepted, in bytes. */
    private static final int MAXIMUM_SIZE = 65536;

    private String method;
    private String uri;
    private String version;
    private ArrayList<String[]> fields = new ArrayList<String[]>();
    private int size = 0;

    /**
     * Read a request header.
     * @throws EOFException when the stream ends before the empty line that ends the header
     * @throws IOException when the request line is not valid
     */
    public RequestHeaderReader(InputStream input) throws IOException {
        String line = readLine(input);
        while (line.length() == 0) line = readLine(input); // tolerate empty lines before a request
        String[] parts = line.split(" ");
        if (parts.length != 3) throw new IOException("RequestHeaderReader : Invalid request line '" + line + "'");
        method = parts[0];
        uri = parts[1];
        version = parts[2];
        for (line = readLine(input); line.length() > 0; line = readLine(input)) {
            int p = line.indexOf(':');
            if (p <= 0) throw new IOException("RequestHeaderReader : Invalid header line '" + line + "'");
            fields.add(new String[] { line.substring(0, p).trim(), line.substring(p + 1).trim() });
        }
    }

    /** Read one CRLF (or LF) terminated line. */
    private String readLine(InputStream input) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(80);
        while (true) {
            int b = input.read();
            if (b < 0) throw new EOFException("RequestHeaderReader : Incomplete request header");
            if (++size > MAXIMUM_SIZE) throw new IOException("RequestHeaderReader : Request header too long");
            if (b == '\n') break;
            if (b != '\r') line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** Return the request method (e.g. "GET"). */
    public final String getRequestMethod() {
        return method;
    }

    /** Return the request URI (e.g. "/dir/file?x=1"). */
    public final String getRequestURI() {
        return uri;
    }

    /** Return the protocol version of the request line (e.g. "HTTP/1.1"). */
    public final String getVersion() {
        return version;
    }

    /** Return the value of a header field (name case-insensitive), or null. */
    public final String getFieldValue(String name) {
        return getFieldValue(name, null);
    }

    /** Return the value of a header field (name case-insensitive), or the default. */
    public final String getFieldValue(String name, String defaultValue) {
        for (String[] field : fields) {
            if (field[0].equalsIgnoreCase(name)) return field[1];
        }
        return defaultValue;
    }
}
