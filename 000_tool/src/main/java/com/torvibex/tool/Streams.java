package com.torvibex.tool;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream utilities.
 */
public final class Streams {
    private Streams() {
    }

    /**
     * Read exactly {@code buffer.length} bytes; EOFException when the stream ends first.
     */
    public static void readFully(InputStream in, byte[] buffer) throws IOException {
        readFully(in, buffer, 0, buffer.length);
    }

    /**
     * Read exactly length bytes into the buffer at offset; EOFException when the stream ends first.
     */
    public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
        int n = in.readNBytes(buffer, offset, length);
        if (n < length) {
            throw new EOFException("Streams : end of stream, " + (length - n) + " bytes missing");
        }
    }

    /**
     * Skip exactly count bytes; EOFException when the stream ends first.
     */
    public static void skipFully(InputStream in, long count) throws IOException {
        in.skipNBytes(count);
    }
}
