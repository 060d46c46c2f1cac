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
        while (length > 0) {
            int n = in.read(buffer, offset, length);
            if (n < 0) {
                throw new EOFException("Streams : end of stream, " + length + " bytes missing");
            }
            offset += n;
            length -= n;
        }
    }

    /**
     * Skip exactly count bytes; EOFException when the stream ends first.
     */
    public static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long n = in.skip(count);
            if (n <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("Streams : end of stream, " + count + " bytes not skipped");
                }
                n = 1;
            }
            count -= n;
        }
    }
}
