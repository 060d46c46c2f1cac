package com.torvibex.tool.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that counts the bytes written through it.
 */
public class CountedOutputStream extends FilterOutputStream {

    private long count;

    /** Wraps a stream. */
    public CountedOutputStream(OutputStream out) {
        super(out);
    }

    /** Returns the number of bytes written so far. */
    public long getCount() {
        return count;
    }

    /** Returns the wrapped stream. */
    public OutputStream getStream() {
        return out;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        count += len;
    }
}
