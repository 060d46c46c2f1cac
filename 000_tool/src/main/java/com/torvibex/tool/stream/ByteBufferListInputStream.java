package com.torvibex.tool.stream;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads the remaining bytes of a list of byte buffers in order, through its own cursor: the buffers are left
 * untouched until consumeBuffers() advances their positions past the bytes read. Supports mark/reset.
 */
public class ByteBufferListInputStream extends InputStream {

    private final ByteBuffer[] buffers;
    private final int[] read;
    private int[] marked;

    /** Creates a stream over buffers (each read from its position to its limit). */
    public ByteBufferListInputStream(ByteBuffer[] buffers) {
        this.buffers = buffers;
        this.read = new int[buffers.length];
        this.marked = new int[buffers.length];
    }

    private int current() {
        for (int i = 0; i < buffers.length; i++) {
            if (read[i] < buffers[i].remaining()) return i;
        }
        return -1;
    }

    @Override
    public synchronized int read() {
        int i = current();
        if (i < 0) return -1;
        return buffers[i].get(buffers[i].position() + read[i]++) & 0xFF;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (len == 0) return 0;
        int total = 0;
        int i;
        while (total < len && (i = current()) >= 0) {
            ByteBuffer d = buffers[i].duplicate();
            d.position(d.position() + read[i]);
            int n = Math.min(len - total, d.remaining());
            d.get(b, off + total, n);
            read[i] += n;
            total += n;
        }
        return (total == 0) ? -1 : total;
    }

    @Override
    public synchronized int available() {
        int n = 0;
        for (int i = 0; i < buffers.length; i++) n += buffers[i].remaining() - read[i];
        return n;
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int limit) {
        marked = read.clone();
    }

    @Override
    public synchronized void reset() {
        System.arraycopy(marked, 0, read, 0, read.length);
    }

    /** Advances the positions of the buffers past the bytes read so far (the mark moves there too). */
    public synchronized void consumeBuffers() {
        for (int i = 0; i < buffers.length; i++) {
            buffers[i].position(buffers[i].position() + read[i]);
            read[i] = 0;
            marked[i] = 0;
        }
    }
}
