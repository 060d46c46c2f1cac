package com.torvibex.tool.stream;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * An output stream into a growing byte array, whose buffer can be read directly (getBuffer, getSize).
 */
public class BufferOutputStream extends OutputStream {

    private byte[] buffer;
    private int size;

    /** Creates an empty stream with an initial capacity. */
    public BufferOutputStream(int capacity) {
        buffer = new byte[Math.max(capacity, 16)];
    }

    /** Creates a stream that holds the first size bytes of an array (not copied). */
    public BufferOutputStream(byte[] data, int size) {
        this.buffer = data;
        this.size = size;
    }

    private void ensure(int extra) {
        if (size + extra > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(size + extra, Math.max(16, buffer.length * 2)));
        }
    }

    @Override
    public void write(int b) {
        ensure(1);
        buffer[size++] = (byte) b;
    }

    @Override
    public void write(byte[] b) {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        ensure(len);
        System.arraycopy(b, off, buffer, size, len);
        size += len;
    }

    /** Returns the buffer itself; the first getSize() bytes hold the data. */
    public byte[] getBuffer() {
        return buffer;
    }

    /** Returns the number of bytes written. */
    public int getSize() {
        return size;
    }

    /** Returns a copy of the data (getSize() bytes). */
    public byte[] cloneBuffer() {
        return Arrays.copyOf(buffer, size);
    }

    /** Empties the stream (keeps the buffer). */
    public void clear() {
        size = 0;
    }

    /** Does nothing: the data stays readable. */
    @Override
    public void close() {
    }
}
