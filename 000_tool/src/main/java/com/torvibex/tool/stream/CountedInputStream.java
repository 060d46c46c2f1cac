package com.torvibex.tool.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it.
 */
public class CountedInputStream extends FilterInputStream {

    private long count;
    private long markCount;

    /** Wraps a stream. */
    public CountedInputStream(InputStream in) {
        super(in);
    }

    /** Returns the number of bytes read so far. */
    public long getCount() {
        return count;
    }

    /** Returns the wrapped stream. */
    public InputStream getStream() {
        return in;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) count++;
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) count += n;
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = in.skip(n);
        count += s;
        return s;
    }

    @Override
    public synchronized void mark(int limit) {
        in.mark(limit);
        markCount = count;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        count = markCount;
    }
}
